/*
 * Shows a web page titled by the intent's "title" extra. It loads one of three sources in a fixed
 * order of preference: an asset file named by "fileName", then the "url" extra, then the "content"
 * extra as inline HTML. readIntent must run before initScreen so that initWebView sees the chosen
 * source. The back key steps through the page history before leaving the screen.
 */
package com.braberel.hcdriver.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorridex.view.ProgressWebView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

// 通用网页内容界面
public class CommonWebContentActivity extends SuperActivity {
	
	private String title = "";
	private String url = "";
	private String content = "";
	private String fileName = "";
	
	private ProgressWebView webView;

	// 读参数
	private void readIntent() {
		Intent intent = getIntent();
		// An absent or null extra keeps its empty default.
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		this.title = extras.getString("title", "");
		this.url = extras.getString("url", "");
		this.content = extras.getString("content", "");
		this.fileName = extras.getString("fileName", "");
	}
	
	// 标题
	private void initTitle() {
		// 后退
		this.setupBackButton();

		// 标题
		this.setTitle(this.title);
		
	}
	
	// 初始化网页
	private void initWebView() {
		this.webView = (ProgressWebView)findViewById(R.id.webViewContent);
		WebSettings webSettings = this.webView.getSettings();

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadsImagesAutomatically(true);

		// 不使用缓存:
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Loading the link in the same view and returning true keeps followed links inside this
		// screen instead of handing them to another app.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		// When every extra is absent, all three strings are empty and the empty content string is
		// loaded.
		if (this.fileName.length() > 0) {
			String url = "file:///android_asset/" + this.fileName;
			this.webView.loadUrl(url);
		} else if (this.url.length() > 0) {
			this.webView.loadUrl(this.url);
		} else {
			this.webView.loadDataWithBaseURL("", this.content, "text/html", "utf-8", "");
		}
	}

	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		this.initTitle();
		this.initWebView();
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_web_content);

		// 读参数
		this.readIntent();

		// 初始化视图
		this.initScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the screen only once the page has no history left; until then it goes to the
		// previous page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			// 如果有网页可以返回，这里执行网页返回
			this.webView.goBack();
		
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
