/*
 * Turns raw touch events into drag, fling and scale callbacks on the listener d. The factory picks
 * one of three detectors by API level, and each extends the one before. a_2 reports a drag once
 * movement passes touch slop, and a fling on release when speed reaches the minimum. b_2 follows
 * one chosen pointer id through multitouch so coordinates stay on that finger, and c adds a
 * ScaleGestureDetector for pinch scaling. Callers feed every MotionEvent to a(MotionEvent) and can
 * ask a() whether a scale is under way.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

// 触摸动作侦测类
public abstract class f {

	// 定义手势监听接口
	public interface d {
		//拖动
		public void a(float dx, float dy);

		// 滚动
		public void a(float startX, float startY, float velocityX,
				float velocityY);

		// 比例缩放
		public void a(float scaleFactor, float focusX, float focusY);
	}

	/**
	 * Assigned by the factory after construction; every gesture callback goes here.
	 */
	d a;

	/**
	 * 处理触摸事件
	 * 
	 * @param ev
	 *            - Touch Events
	 * @return 是否处理了该事件
	 */
	public abstract boolean a(MotionEvent ev);

	/**
	 * 当前是否正在缩放
	 */
	public abstract boolean a();

	// 静态方法(工厂方法)创建一个触摸动作侦测类的实例
	public static f a(Context context,
			d listener) {
		final f detector;
		// 根据安卓api版本创建不同的触摸动作侦测类实例
		if (Build.VERSION.SDK_INT < 5) {
			detector = new a_2(context);
		} else if (Build.VERSION.SDK_INT < 8) {
			detector = new b_2(context);
		} else {
			detector = new c(context);
		}

		// 设置手势监听器
		detector.a = listener;
		return detector;
	}

	/**
	 * API 5以下使用
	 */
	private static class a_2 extends f {

		/**
		 * b and c hold the point that drags are measured from; they move only when a drag is
		 * reported, so small moves add up until they pass slop.
		 */
		float b;
		float c;

		private VelocityTracker f;
		private boolean g;

		/**
		 * e is the minimum fling velocity and d the touch slop, both in pixels scaled for the
		 * screen.
		 */
		final float e;
		final float d;

		public a_2(Context context) {
			final ViewConfiguration configuration = ViewConfiguration
					.get(context);
			e = configuration.getScaledMinimumFlingVelocity();
			d = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean a() {
			return false;
		}

		@Override
		public boolean a(MotionEvent ev) {

			switch (ev.getAction()) {
			// 按下
			case MotionEvent.ACTION_DOWN:
				f = VelocityTracker.obtain();
				f.addMovement(ev);
				// 记住最后的触控点坐标
				b = b(ev);
				c = c(ev);
				g = false;
				break;

			// 移动 
			case MotionEvent.ACTION_MOVE: {
				final float x = b(ev);
				final float y = c(ev);

				// With a slop of 8, a move of dx 6, dy 6 gives about 8.49, which starts the drag,
				// and the whole 6,6 offset is reported, not just the part past the slop.
				final float dx = x - b;
				final float dy = y - c;

				if (!g) {
					// 只有当两点的位置偏移量大于touchSlop才算拖拽
					g = (float) Math.sqrt((dx * dx) + (dy * dy)) >= d;
				}

				if (g) {
					a.a(dx, dy);
					b = x;
					c = y;

					// Apart from the down event, velocity is sampled only while dragging.
					if (f != null) {
						f.addMovement(ev);
					}
				}
				break;
			}

			// 抬起
			case MotionEvent.ACTION_UP:
				// 滚动
				if (g && f != null) {
					b = b(ev);
					c = c(ev);

					f.addMovement(ev);
					// Units of 1000 give pixels per second; a fling is reported only if the faster
					// axis reaches the minimum, and both velocities are passed negated.
					f.computeCurrentVelocity(1000);
					final float vX = f.getXVelocity();
					final float vY = f.getYVelocity();

					if ((Math.max(Math.abs(vX), Math.abs(vY)) >= e)) {
						a.a(b, c, -vX, -vY);
					}
				}

				// The tracker is recycled on up and on cancel, and a new one is obtained on each
				// down.
				if (f != null) {
					f.recycle();
					f = null;
				}
				break;

			// 取消
			case MotionEvent.ACTION_CANCEL:
				if (f != null) {
					f.recycle();
					f = null;
				}
				break;
			}

			return true;
		}

		float b(MotionEvent ev) {
			return ev.getX();
		}

		float c(MotionEvent ev) {
			return ev.getY();
		}

	}

	/**
	 * API 5至7使用，跟踪活动触摸点
	 */
	@TargetApi(5)
	private static class b_2 extends a_2 {

		/**
		 * h is the id of the followed pointer, -1 when none; i is its index in the current event,
		 * refreshed before each call to super.
		 */
		private int h = -1;
		private int i = 0;

		public b_2(Context context) {
			super(context);
		}

		@Override
		public boolean a(MotionEvent ev) {

			// 根据触摸动作类型不同，做相应配置
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			// 按下 
			case MotionEvent.ACTION_DOWN: {
				// 得到当前触摸点的id
				h = ev.getPointerId(0);
				break;
			}

			// 触摸点松开 
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// 取消此次多点触摸操作
				h = -1;

				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {

				// The action bits carry the index of the pointer that went up.
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);

				// When the followed finger lifts, another one is taken over and b and c reset to
				// its position, so the next move does not jump; index 0 lifting hands over to
				// index 1, any other index to index 0.
				if (pointerId == h) {

					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

					h = ev.getPointerId(newPointerIndex);
					b = ev.getX(newPointerIndex);
					c = ev.getY(newPointerIndex);
				}
				break;
			}
			}

			// With no followed pointer, id 0 is used; findPointerIndex gives -1 when the id is
			// absent from the event.
			i = ev
					.findPointerIndex(h != -1 ? h
							: 0);
			return super.a(ev);
		}

		@Override
		float b(MotionEvent ev) {
			// If the index is not valid for this event, the first pointer's coordinate is used
			// instead.
			try {
				return ev.getX(i);
			} catch (Exception e) {
				return ev.getX();
			}
		}

		@Override
		float c(MotionEvent ev) {
			try {
				return ev.getY(i);
			} catch (Exception e) {
				return ev.getY();
			}
		}
	}

	/**
	 * API 8及以上使用，支持缩放手势
	 */
	@TargetApi(8)
	private static class c extends b_2 {

		private final ScaleGestureDetector j;
		// 创建手势监听监听器
		private final ScaleGestureDetector.OnScaleGestureListener k = new ScaleGestureDetector.OnScaleGestureListener() {

			// 缩放结束 
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}

			// 开始缩放
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true accepts the gesture, so onScale calls follow.
				return true;
			}

			// 正在缩放 
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor is the change since the previous event, for example 1.05 for a
				// 5% spread, not the total since the gesture began.
				a.a(detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				return true;
			}

		};

		public c(Context context) {
			super(context);
			j = new ScaleGestureDetector(context, k);
		}

		@Override
		public boolean a() {
			return j.isInProgress();
		}

		@Override
		public boolean a(MotionEvent event) {
			// The scale detector sees each event first, and drag and fling handling still runs on
			// the same events.
			j.onTouchEvent(event);
			return super.a(event);
		}
	}

}
