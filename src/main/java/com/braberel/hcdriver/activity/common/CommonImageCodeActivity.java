/*
 * Asks the server for a captcha token when created, loads the matching image, and returns the
 * typed code together with that token to the caller. The request goes out through
 * HttpRequestThread with code 108. onResponse parses the token and posts message 0 to
 * imageCodeHandler, which calls loadImage on the thread the handler was created on. Tapping the
 * image requests a fresh token and clears the input, while the ok button hands back both values as
 * RESULT_OK extras.
 */
package com.braberel.hcdriver.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.net.http.HttpRequestThread;
import app.util.BitmapLoader;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.NoticeWrapper;

import java.lang.ref.WeakReference;

// 显示图片验证码
public class CommonImageCodeActivity extends SuperActivity {
	// 数据
	private String captchaToken = "";
	/**
	 * Set by onResponse and read by loadImage, so message 0 may only be sent to imageCodeHandler
	 * after a successful parse.
	 */
	private NoticeWrapper captchaResult;	// 验证码令牌

	// 控件
	private EditText codeEdit;
	private ImageView codeImage;
	private Button okButton;
	private Button cancelButton;
	

	private ImageCodeHandler imageCodeHandler = new ImageCodeHandler(this) ;	// 处理器--加载验证码图片

	// 内部类--代码放这里
	private static class ImageCodeHandler extends Handler {  
	    /**
	     * A weak reference lets the activity be collected while messages are still queued;
	     * handleMessage then skips the work once it has been cleared.
	     */
	    private WeakReference<CommonImageCodeActivity> activityRef;  

	    private ImageCodeHandler(CommonImageCodeActivity activity) {
	    	this.activityRef = new WeakReference<CommonImageCodeActivity>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	CommonImageCodeActivity activity = this.activityRef.get();
	    	
	    	switch (msg.what) {
		    	case 0:
		    		// 加载图片
		    		if (activity != null) {
		    			activity.loadImage();
		    		}
		    		break;
	    	}
	        super.handleMessage(msg);
	    }
	} 

	// 加载图片
	private void loadImage() {
		// The token is copied only when its image is loaded, so submitCode sends the token of the
		// last loaded image; before the first image loads it is still empty.
		this.captchaToken = this.captchaResult.captchaToken;
		String imageUrl = ApiConfig.captchaUrl + this.captchaResult.captchaToken;
		Bitmap tempBitmap = HDApplication.bitmapLoader.load(imageUrl, new BitmapLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				codeImage.setImageBitmap(bitmap);
			}
		});

		// If load hands back a bitmap right away it is shown now; otherwise the callback sets the
		// image later.
		if (tempBitmap != null) {
			codeImage.setImageBitmap(tempBitmap);
		}
	}
	
	// 事件处理--控件初始化

	// 按钮
	private void bindButtons() {
		this.okButton = (Button)findViewById(R.id.buttonOk);
		this.okButton.setOnClickListener(this);
		
		this.cancelButton = (Button)findViewById(R.id.buttonCancel);
		this.cancelButton.setOnClickListener(this);
	}
	
	// 视图
	private void bindViews() {
		this.codeEdit = (EditText)findViewById(R.id.editTextImageCode);

		// 验证码
		this.codeImage = (ImageView)findViewById(R.id.imageViewVerifyCode);
		this.codeImage.setOnClickListener(this);
		// The cast needs the image's parent to be a LinearLayout, and the fixed size is in pixels.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.codeImage.getLayoutParams();
		params.width = 180;
		params.height = 90;
		this.codeImage.setLayoutParams(params);

	}
	
	// 事件处理--功能性函数段落
	
	// 请求验证码
	private void requestCaptcha() {
		new HttpRequestThread(
				(byte) 108,
				ApiConfig.apiUrl,
				ApiRequests.buildCaptchaRequest(),
				this,
				false
		);
	}
	
	// 提交验证码
	private void submitCode() {
		String code = this.codeEdit.getText().toString().trim();
		// An empty or all-whitespace entry shows a prompt and keeps the screen open.
		if (code.length() == 0) {
			showToastResId(R.string.pleaseInputImageCode);
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("imageCode", code);
		intent.putExtra("captchaToken", this.captchaToken);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	// 事件处理--响应(网络请求)
	@Override
	public void onResponse(final byte requestCode, final String json) {
		super.onResponse(requestCode, json);
		
		switch (requestCode) {
			case 108:
			// 获取验证码令牌
				try {
					this.captchaResult = ResponseParser.parseCaptchaToken(json);
					if (this.captchaResult.success) {
						// 加载图片
						imageCodeHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					// Any exception while parsing or reading the result, including a null result,
					// is passed to the base class handler as message 101 instead of propagating.
					super.handler.sendEmptyMessage(101);
				}
				break;
		}
	}
	
	// 事件处理--刷新屏幕参数
	protected void initScreen() {
		// 控件--初始化
		
		// 视图
		this.bindViews();

    	// 按钮
    	this.bindButtons();
	}
	
	// 事件处理--对用户交互事件进行处理
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == this.codeImage) {
			// 刷验证码
			this.requestCaptcha();
			
			// 清编辑框
			this.codeEdit.setText("");
			this.codeEdit.requestFocus();
		} else if (v == this.okButton) {
			// 提交验证码
			this.submitCode();
		} else if (v == this.cancelButton) {
			this.setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	// 活动--创建
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_image_code);
		
		this.initScreen();			// 初始化控件,设置事件监听
		this.requestCaptcha();				// 请求验证码
	}
}
