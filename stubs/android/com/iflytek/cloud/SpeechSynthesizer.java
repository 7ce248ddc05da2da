// Stand-in for iFlytek's speech synthesizer (a cloud service): it plays no sound. startSpeaking
// reports the begin of the text to its listener on the main looper, and its completion after the
// time the text takes to say (MS_PER_CHARACTER each); stopSpeaking drops a text that has not
// completed yet.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    public static final long MS_PER_CHARACTER = 200;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /** Voice, speed and the like change nothing in a synthesizer that plays no sound. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(null);
            }
        }, MS_PER_CHARACTER * text.length());
        return 0;
    }

    public void pauseSpeaking() {
    }

    public void resumeSpeaking() {
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
