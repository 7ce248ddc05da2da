/*
 * Shows a web page in a WebView, loading the URL passed in the launching intent's "url" extra.
 * onCreate sets the layout, reads the URL, then builds the WebView, which loads that URL as its
 * last setup step. Page scripts can close the screen through an injected bridge object, and the
 * Back key walks the page history before leaving the activity.
 */
package com.braberel.hcdriver.activity.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorridex.view.ProgressWebView;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

public class H5WebContentActivity extends SuperActivity {

    private String url = ""; // 跳转的url

    private ProgressWebView webView;

    /**
     * 获取数据
     */
    private void readUrlFromIntent() {
        Intent intent = getIntent();
        // Must run before initScreen, because initWebView loads whatever url holds at that moment.
        url = intent.getStringExtra("url");
    }

    /**
     * Exposed to page JavaScript under the name czzditApp; only methods marked with
     * JavascriptInterface are callable from the page, so close() is the one entry point.
     */
    class JsBridge  {

        @JavascriptInterface
        public void close() {
            finish();
        }
    }

    /**
     * 初始化WebView相关信息
     */
    private void initWebView() {
        webView = (ProgressWebView) findViewById(R.id.webViewContent);

        // 获取webView设置对象
        WebSettings webSettings = webView.getSettings();
        // 设置自适应屏幕，这个很重要
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 在WebView控件显示缩放按钮
        webSettings.setBuiltInZoomControls(true);
        // 设置WebView支持用户进行视图缩放
        webSettings.setSupportZoom(true);

        // 设置允许加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置加载模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置是否支持 Local Storage
        webSettings.setDomStorageEnabled(true);
        // Registered before loadUrl so the bridge object is already present for the first page.
        webView.addJavascriptInterface(new JsBridge(), "czzditApp");

        webView.setWebViewClient(new WebViewClient() {
            // 在当前WebView中打开链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    protected void initScreen() {
        initWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_web_content);
        readUrlFromIntent();
        initScreen();
    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first; only when the WebView has no history left does
        // the key fall through and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event); // 其他项执行父类方法
    }
}
