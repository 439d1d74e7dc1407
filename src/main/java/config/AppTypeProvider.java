package config;

import android.content.Context;

/**
 * 运行时提供应用类型，优先于资源 app_type（见 SettingService.getAppType）。
 */
public interface AppTypeProvider {

	int getAppType(Context context);
}
