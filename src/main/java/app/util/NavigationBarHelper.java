/*
 * Keeps a root view's height equal to the bottom of the window's visible area, and detects whether
 * the device shows an on-screen navigation bar. attach registers a global layout listener; on each
 * layout pass adjustLayout compares the visible bottom with the last value and resizes the root
 * only when it changed.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

public class NavigationBarHelper {

    private ViewGroup.LayoutParams layoutParams;

    private int previousHeight;
    private View rootView;

    private NavigationBarHelper(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        // Captured once, so the view must already have layout params when attach is called.
        layoutParams = rootView.getLayoutParams();
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom;
    }

    public static void attach(View rootView) {
        new NavigationBarHelper(rootView);
    }

    /**
     * 是否存在虚拟按键
     */
    public static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        // The system property "qemu.hw.mainkeys" overrides the resource: "1" gives false and "0"
        // gives true; if reflection fails the resource value stands.
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String value = (String) method.invoke(clazz, "qemu.hw.mainkeys");
            if ("1".equals(value)) {
                hasNavigationBar = false;
            } else if ("0".equals(value)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }

        return hasNavigationBar;
    }

    private void adjustLayout() {
        int currentHeight = getVisibleHeight();
        // previousHeight starts at 0, so the first pass always applies; without the check, each
        // requestLayout would trigger another layout pass and another resize.
        if (currentHeight != previousHeight) {
            layoutParams.height = currentHeight;
            rootView.requestLayout();
            previousHeight = currentHeight;
        }
    }

}
