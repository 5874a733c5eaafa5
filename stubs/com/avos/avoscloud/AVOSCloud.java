package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the LeanCloud SDK's AVOSCloud, which Maven Central does not serve. The app only
 * initializes it and calls no service, so there is nothing to set up and no server is contacted.
 */
public class AVOSCloud {

    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
