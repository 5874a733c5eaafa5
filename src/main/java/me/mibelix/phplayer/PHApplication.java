/*
 * Initializes the AVOSCloud SDK with an app id and key when the process starts.
 */
package me.mibelix.phplayer;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;

public class PHApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");
    }

}
