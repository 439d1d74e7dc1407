/*
 * Reads and changes the system screen brightness mode through Settings.System. Below API 8 both
 * methods do nothing: isAutoBrightness reports false and disableAutoBrightness returns at once.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

public class ScreenBrightnessUtil {

    /**
     * Determine whether it is automatic brightness mode
     *  
     * @return true-automatic adjustment mode false-manual adjustment mode 
     */  
    public static boolean isAutoBrightness(ContentResolver aContentResolver) {
        boolean automicBrightness = false;
        if(Build.VERSION.SDK_INT<8){
            return automicBrightness;
        }
        try {  
            // If the setting is missing, the exception is printed and the method falls back to
            // false, which means manual mode.
            automicBrightness = Settings.System.getInt(aContentResolver,Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }catch (Settings.SettingNotFoundException e)  
        {  
            e.printStackTrace();
        }  
        return automicBrightness;
    }
	
	/** 
     * Turn off automatic brightness mode 
     *  
     */  
    public static void disableAutoBrightness(Activity activity)
    {
        if(Build.VERSION.SDK_INT<8){
            return;
        }
        // Writing to Settings.System needs the WRITE_SETTINGS permission, or putInt throws.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
	
}
