/*
 * Wraps a fling scroller behind one abstract API, and the factory a(Context) picks Scroller below
 * API 9 and OverScroller from API 9 on. A caller starts a fling with the ten-argument a. It then
 * calls a() repeatedly to advance the fling, reading b() and c() as the current x and y while a()
 * returns true. a(boolean) ends the fling early.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class e {
	
	// 抽象方法，每一个子类需要单独实现这个方法，来执行自己的滚动
	public abstract void a(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY, int maxY, int fuzzyX,
			int fuzzyY);

	public abstract void a(boolean finished);

	public abstract boolean a();

	public abstract int b();

	public abstract int c();

	// 创建滚动（fling interaction）操作对象.
	public static e a(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return new b_2(context);
		} else {
			return new a_2(context);
		}
	}

	/** 兼容版本小于2.3滚动 **/
	private static class b_2 extends e {

		private Scroller a;
		
		public b_2(Context context) {
			a = new Scroller(context);
		}

		@Override
		public void a(int startX, int startY, int velocityX, int velocityY,
				int minX, int maxX, int minY, int maxY, int fuzzyX, int fuzzyY) {
			// Scroller has no overscroll, so fuzzyX and fuzzyY are dropped here.
			a.fling(startX, startY, velocityX, velocityY, minX, maxX,
					minY, maxY);
		}

		@Override
		public void a(boolean finished) {
			a.forceFinished(finished);
		}

		@Override
		public boolean a() {
			// computeScrollOffset moves the position up to the current time and returns false once
			// the fling is over, so b and c must be read after it.
			return a.computeScrollOffset();
		}

		@Override
		public int b() {
			return a.getCurrX();
		}

		@Override
		public int c() {
			return a.getCurrY();
		}

	}

	/** 2.3以上版本 **/
	@TargetApi(9)
	private static class a_2 extends e {

		private OverScroller a;

		public a_2(Context context) {
			a = new OverScroller(context);
		}

		@Override
		public void a(int startX, int startY, int velocityX, int velocityY,
				int minX, int maxX, int minY, int maxY, int fuzzyX, int fuzzyY) {
			// OverScroller lets the fling run past the bounds by up to fuzzyX and fuzzyY before it
			// settles back.
			a.fling(startX, startY, velocityX, velocityY, minX, maxX,
					minY, maxY, fuzzyX, fuzzyY);
			
		}

		@Override
		public void a(boolean finished) {
			a.forceFinished(finished);
		}

		@Override
		public boolean a() {
			return a.computeScrollOffset();
		}

		@Override
		public int b() {
			return a.getCurrX();
		}

		@Override
		public int c() {
			return a.getCurrY();
		}

	}

}
