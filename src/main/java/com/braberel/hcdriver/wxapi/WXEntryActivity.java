/*
 * Handles WeChat's callback after an authorization request and turns it into an app login. The
 * auth code from onResp is exchanged for an openId (request type 100), and the openId is sent to
 * the app server (type 101). A returned token leads to a token login (type 113), whose profile is
 * saved before the main screen opens. Each HTTP result arrives in onResponse and is passed on as
 * message 0, 1 or 2 to activityHandler, which calls the next step; a failure sets pendingMessage
 * and sends message 100 to the inherited handler. With no token, bind and register options appear,
 * and an OK result from either retries the openId login.
 */
package com.braberel.hcdriver.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import app.net.http.HttpRequestThread;
import app.storage.PrefUtils;
import app.util.ActivityStack;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.WXBindAccountActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import com.braberel.hcdriver.activity.user.RegActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.LabelWrapper;
import response.ProfileWrapper;
import response.RemarkWrapper;

import java.lang.ref.WeakReference;

public class WXEntryActivity extends SuperActivity  implements IWXAPIEventHandler {

	/**
	 * Static, so the code stays readable after this activity is gone; onResp overwrites it on each
	 * non-null response.
	 */
	public static String authCode;

	private RelativeLayout bindLayout;
	private RelativeLayout regLayout;

	/**
	 * Each parsed result is stored before its handler message is sent, and the step that message
	 * triggers reads it back; openIdResult is read again after bind or register returns.
	 */
	private LabelWrapper openIdResult;
	private RemarkWrapper tokenResult;
	private ProfileWrapper loginResult;
    
	private ActivityHandler activityHandler = new ActivityHandler(this);

	/**
	 * 根据code请求微信access_token
	 * @param code
	 */
	private void requestAccessToken(String code) {		
		// The code goes in as a query parameter; the reply is parsed for the openId under type
		// 100.
		String url = 
				ApiConfig.wxTokenUrl + "?appid=" + ApiConfig.wxAppId + "&secret=YOUR_WECHAT_APP_SECRET&code=" 
				+ code + "&grant_type=authorization_code";
		new HttpRequestThread((byte) 100,url,"",this);
	}

	/**
	 * 使用绑定返回的标识请求登录信息
	 */
	private void loginWithToken(String token) {
		// The reply to type 113 is parsed as the login profile in onResponse.
		new HttpRequestThread((byte) 113, ApiConfig.apiUrl, ApiRequests.buildTokenRequest(token), this, false);
	}

	/**
	 * 使用微信openId进行登录
	 * @param openId
	 */
	private void loginWithOpenId(String openId) {
		new HttpRequestThread((byte) 101, ApiConfig.apiUrl,  ApiRequests.buildLoginByKeyRequest(openId), this);
	}

	/**
	 * 使用openId进行登录
	 */
	private void onOpenIdFetched() {
		loginWithOpenId(openIdResult.openId);
	}

	/**
	 * 使用openId进行绑定后的处理
	 */
	private void handleBindState() {
		// A non-empty token goes straight to the token login; an empty one leads to the bind and
		// register options.
		if (tokenResult.token.length() > 0) {
			loginWithToken(tokenResult.token);
			return;
		}

		// The first empty-token result, while the layouts are still invisible, shows both options
		// and keeps the openId on the application; later ones only toast the server's message.
		if (bindLayout.getVisibility() == View.INVISIBLE) {
			bindLayout.setVisibility(View.VISIBLE);	
			regLayout.setVisibility(View.VISIBLE);

			app.openId = openIdResult.openId;
		}
		else {
			showToastMessage(tokenResult.message);
		}
	}

	private void bindViews() {
		bindLayout = (RelativeLayout) findViewById(R.id.layoutBind);
		bindLayout.setOnClickListener(this);

		regLayout = (RelativeLayout) findViewById(R.id.layoutReg);
		regLayout.setOnClickListener(this);
	}

	/**
	 * 初始化微信登录
	 */
	private void initWeChatLogin() {  
		super.setupBackButton();	
		super.setTitle("微信登录");
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Only an OK return from bind (1000) or register (1002) retries the openId login, reusing
		// the openId from the earlier type 100 result.
		if (resultCode == Activity.RESULT_OK) {
			super.showLoading("正在登录，请稍候...");
			
			// The two seconds pass on the looper, not asleep on it, so the loading dialog shows.
			activityHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 绑定或注册成功后，使用openId登录
					switch (requestCode) {
						case 1000:
						case 1002:
							WXEntryActivity.this.loginWithOpenId(WXEntryActivity.this.openIdResult.openId);
							break;
					}
				}
			}, 2000);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存登录结果并进入应用主界面
	 */
	private void enterMain() {
		// The profile is saved as JSON under userInfo, and any LoginActivity on the stack is
		// finished so going back from the main screen does not reach the login screen.
		this.app.driverInfo = this.loginResult.profile;
		PrefUtils.setPref(this, "userInfo", this.app.driverInfo.toJson());
		
		this.openActivity(MainActivity.class);
		for (Activity activity : ActivityStack.activities) if (activity instanceof LoginActivity) activity.finish();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		Intent intent = null;
		int requestCode = 0;

		// Request codes 1000 and 1002 must match the cases in onActivityResult, or a finished bind
		// or registration will not trigger the login.
		if (view == this.bindLayout) {
			intent = new Intent(this, WXBindAccountActivity.class);
			requestCode = 1000;
		}
		else if (view == this.regLayout) {
			intent = new Intent(this, RegActivity.class);
			intent.putExtra("type", 1);

			requestCode = 1002;
		}

		if (intent != null) {
			this.startActivityForResult(intent, requestCode);			
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        
		// WeChat can bring this screen back in a new process, before LoginActivity has made the API.
		if (super.app.wxApi == null) super.app.wxApi = WXAPIFactory.createWXAPI(this, ApiConfig.wxAppId);
		// handleIntent routes a WeChat result to onResp or onReq with this activity as handler;
		// false means the intent was not one it could handle, and the screen closes.
		if (!super.app.wxApi.handleIntent(getIntent(), this)) {
			this.finish();
		}
		
        this.initScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // WeChat results delivered to an already running instance arrive here instead of onCreate;
        // setIntent keeps later getIntent calls current.
        setIntent(intent);
        super.app.wxApi.handleIntent(intent, this);
    }

	protected void initScreen() {
		this.initWeChatLogin();
		this.bindViews();
	}

	@Override
	public void onResp(BaseResp resp) {		
		if (resp != null) {
			// Every response here is cast as an auth response to read its code.
			authCode = ((SendAuth.Resp)resp).code;
		}
		
		// Denied or cancelled authorization closes the screen with a toast; other error codes do
		// nothing.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		case BaseResp.ErrCode.ERR_USER_CANCEL:
		{
        	showToastMessage("登录失败");
        	finish();
		}
        break;
        
        case BaseResp.ErrCode.ERR_OK:
        {
        	this.requestAccessToken(authCode);
        }
	    break;
        }
	}

	@Override
	public void onReq(BaseReq req) {
		this.finish();
	}

	/**
	 * Static with a weak reference, so queued messages do not keep a destroyed activity alive; a
	 * cleared reference drops the message.
	 */
	private static class ActivityHandler extends Handler {		
		private WeakReference<WXEntryActivity> activityRef;

		private ActivityHandler(WXEntryActivity activity) {
			this.activityRef = new WeakReference<WXEntryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WXEntryActivity activity = activityRef.get();

			// 0 follows a fetched openId, 1 a bind-state reply, 2 a successful login.
			switch (msg.what) {
			case 0:
				if (activity != null) {
					activity.onOpenIdFetched();
				}
				break;
			case 1: 
				if (activity != null) {
					activity.handleBindState();
				}
				break;
			case 2: 
				if (activity != null) {
					activity.enterMain();
				}
				break;
			}

			super.handleMessage(msg);
		}
	}

	@Override
	public void onResponse(byte type, String responseText) {
		super.onResponse(type, responseText);

		switch (type) {
		case 100:
			// A parse exception ends handling of this response without sending any message.
			try {
				this.openIdResult = ResponseParser.parseOpenId(responseText);

				if (this.openIdResult.success) {						
					activityHandler.sendEmptyMessage(0);
				}
				else {
					super.pendingMessage = "登录失败，请重试";
					handler.sendEmptyMessage(100);
				}
			} catch (Exception ex) {
			}
			break;

		case 101:
			try {
				this.tokenResult = ResponseParser.parseToken(responseText);

				if (this.tokenResult.success) {
					activityHandler.sendEmptyMessage(1);
				} 
				else {
					super.pendingMessage = "登录失败，请重试";
					handler.sendEmptyMessage(100);
				}

			} catch (Exception e) {
			}
			break;

		case 113:
			try {
				this.loginResult = ResponseParser.parseLogin(responseText);

				if (this.loginResult.success) {					
					activityHandler.sendEmptyMessage(2);
				} 
				else {
					// A failed login shows the server's own message rather than the generic text
					// used by the earlier steps.
					super.pendingMessage = this.loginResult.message;
					handler.sendEmptyMessage(100);
				}

			} catch (Exception ex) {
			}

			break;
		}
	}

}
