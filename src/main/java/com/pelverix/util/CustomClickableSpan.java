/*
 * Clickable text span drawn in a fixed color with no underline. A click opens the web activity on
 * the user agreement URL from the stored config, passing the user-agreement label and setting the
 * IS_USER_AGREE_MENT extra to true. It then forwards the click to the listener if one is set, and
 * any exception is logged. A static helper trims a URL and adds app and app2 parameters, both set
 * to the given name.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelverix.activity.BarHasSharedWebActivity;

import java.util.HashMap;
import java.util.Map;

import commonutil.HttpClient;
import commonutil.StringUtil;

public class CustomClickableSpan extends ClickableSpan{

    private View.OnClickListener clickListener;
    
    private Context     context;
    
    public CustomClickableSpan(Context context){

    	this.context=context;
    
    }

    @Override
    public void updateDrawState(TextPaint ds){
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#00c6ff"));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget){
        try{
            String userAgreement=AppPreferences.getUmengConfig().getUserAgreement();
        	Intent intent= BarHasSharedWebActivity.createIntent(context,"用户协议",userAgreement,false);
        	intent.putExtra("IS_USER_AGREE_MENT",true);
        	context.startActivity(intent);
            

            if(clickListener!=null){
                clickListener.onClick(widget);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static String appendAppParams(String url, String app_name) {
        // Only a non-empty URL is trimmed; HttpClient.appendParams builds the result from whatever
        // url holds.
        if (StringUtil.isNotEmpty(url)) {
            url = url.trim();
        }

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("app", app_name);
        paramMap.put("app2", app_name);
        return HttpClient.appendParams(url, paramMap);
    }
}
