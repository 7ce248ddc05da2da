// Stand-in for iFlytek's speech service (a cloud service that can't be had here): its start-up
// call. No service is reached, so the app id it is given is not used.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
