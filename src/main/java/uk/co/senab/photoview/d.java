/*
 * postOnAnimation needs API 16; callers such as a_2.a check the version first.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
// API 16及以上在下一动画帧执行Runnable
public class d {
	
	public static void a(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
