/*
 * A WebView that draws a horizontal progress bar 8 px high as a child view over its content. Its
 * own chrome client drives the bar: it hides the bar at 100 and shows it again for any lower
 * value. On scroll the bar is moved to the scroll offset so it stays at the visible top edge. If a
 * caller sets another WebChromeClient, that client replaces this one and the bar stops updating.
 */
package com.dorridex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.braberel.hcdriver.R;

public class ProgressWebView extends WebView {
	private ProgressBar progressBar;

	@SuppressWarnings("deprecation")
	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 8));

		progressBar.setProgressDrawable(context.getResources().getDrawable(
				R.drawable.web_progress_bar_states));
		addView(progressBar);

		setWebChromeClient(new ProgressChromeClient());
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				// A new page load after a finished one begins below 100, so this makes the hidden
				// bar visible again.
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// WebView lays out its children by absolute x/y, so setting x and y to the scroll offset
		// pins the bar to the visible top-left corner.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
