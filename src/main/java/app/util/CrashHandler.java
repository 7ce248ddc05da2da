/*
 * Process-wide uncaught-exception handler held as one eager instance; init saves the previous
 * default handler and installs this one. handleException returns false only for a null throwable,
 * so the saved handler is used only then; any real crash goes through handleException, which
 * closes the app via ActivityStack.exitApp.
 */
package app.util;

import android.content.Context;

import com.braberel.hcdriver.HDApplication;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 异常处理，捕捉崩溃
 */

public class CrashHandler implements UncaughtExceptionHandler {

    private UncaughtExceptionHandler defaultHandler;

    private static CrashHandler INSTANCE = new CrashHandler();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Saving the old handler first keeps it reachable for the null case in uncaughtException.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Stack traces are printed only once HDApplication.isDebug is set.
            if (HDApplication.isDebug) {
                ex.printStackTrace();
            }
            ActivityStack.exitApp();
        }
    }

    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        if (HDApplication.isDebug) {
            ex.printStackTrace();
        }
        ActivityStack.exitApp();
        return true;
    }

}
