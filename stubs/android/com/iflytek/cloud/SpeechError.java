// Stand-in for iFlytek's speech service: an error of a speech job.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String message) {
        super(message);
    }
}
