/*
 * Stand-in for the LeanCloud SDK's AVOSCloud, which Maven Central does not serve. The app only
 * initializes it and calls no service, so there is nothing to set up and no server is contacted.
 */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    /**
     * Both keys are ignored here, whereas the real SDK keeps them for its later requests.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
