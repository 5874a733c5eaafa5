/*
 * Reads the system brightness and reads or sets the window brightness. The window methods convert
 * between the window's 0-1 scale and a 0-255 scale.
 */
package me.mibelix.phplayer.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessUtil {
    // 获取系统亮度(0-255)
    // 获取系统亮度的值范围为:0-255
    public static int getSystemBrightness(Context context) {
        // Stays 0 if reading the setting throws, so callers cannot tell a failure from real zero
        // brightness.
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    // 获取当前窗口亮度(0-255)
    // 获取窗口的亮度范围是:0-1
    public static float getWindowBrightness(Window win){
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The platform default for no override is -1, which returns -255 here.
        return winParams.screenBrightness*255;
    }

    // 设置当前窗口亮度(0-255)
    public static void setWindowBrightness(Window win,float brightness){
        WindowManager.LayoutParams winParams = win.getAttributes();
        // 127.5 becomes 0.5. Calling setAttributes is what makes the changed params take effect.
        winParams.screenBrightness = brightness/255;
        win.setAttributes(winParams);
    }
}
