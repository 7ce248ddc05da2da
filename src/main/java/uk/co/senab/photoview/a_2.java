/*
 * Posts runnable through d.a from API 16; older versions fall back to a 16 ms delay.
 */
package uk.co.senab.photoview;

import android.os.Build;
import android.view.View;

// 兼容类：在下一动画帧执行Runnable
public class a_2 {
	
	public static void a(View view, Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			d.a(view, runnable);
		} else {
			view.postDelayed(runnable, 16);
		}
	}

}
