/*
 * Shows the signed-in driver's certification details: avatar, name, gender, ID number,
 * qualification number, qualification photo and licence photo. onCreate fills the screen from the
 * cached session profile, then requestAuthInfo sends a request tagged with code 4. onResponse
 * parses the reply and posts message 0 to MyAuthInfoHandler, which calls applyAuthInfo to swap in
 * the server's profile and redraw through showAuthInfo. Tapping an image whose bitmap has loaded
 * opens it full-screen in a zoomable popup.
 */
package com.braberel.hcdriver.activity.my;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.BitmapLoader;
import app.util.BitmapUtils;
import app.util.CommonUtils;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.UserWrapper;
import model.DriverProfile;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoView;

public class MyAuthInfoActivity extends SuperActivity {
	/**
	 * Set in onResponse and read by applyAuthInfo when message 0 is handled.
	 */
	private UserWrapper authResponse;

	private ImageView headerImageView;
	private EditText nameEditText;
	private TextView sexTextView;
	private EditText idNoEditText;
	private EditText quacerNumEditText;
	private ImageView qcImageView;
	private ImageView driverLicenceImageView;

	private PopupWindow photoPopup;



	/**
	 * The profile on screen: first the cached session user, then authResponse.user.
	 */
	private DriverProfile driverProfile;

	/**
	 * Shown while an image is not yet available; also used as the placeholder for the
	 * qualification and licence images.
	 */
	private Bitmap defaultHeaderBitmap;
	/**
	 * Full-size bitmaps kept for the enlarged view; while one is null, onClick ignores taps on
	 * that image.
	 */
	private Bitmap headerBitmap;
	private Bitmap qcBitmap;
	private Bitmap driverLicenceBitmap;

	/**
	 * Holds the activity only through a weak reference, so a pending message does not keep a
	 * finished activity alive.
	 */
	private MyAuthInfoHandler authInfoHandler = new MyAuthInfoHandler(this);

	private static class MyAuthInfoHandler extends Handler {
		private WeakReference<MyAuthInfoActivity> activityRef;

		public MyAuthInfoHandler(MyAuthInfoActivity activity) {
			activityRef = new WeakReference<MyAuthInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyAuthInfoActivity activity = activityRef.get();
			// Only message 0 triggers a redraw, and it is dropped if the activity has already been
			// collected.
			if (msg.what == 0) {
				if (activity != null) {
					activity.applyAuthInfo();
				}
			}
			super.handleMessage(msg);
		}
	}

	private void applyAuthInfo() {
		// If the reply has no user, driverProfile becomes null, showAuthInfo does nothing and the
		// earlier values stay on screen.
		driverProfile = authResponse.user;

		showAuthInfo();
	}

	/**
	 * Runs twice: once in onCreate with the cached session user, then again once the server's
	 * profile arrives. The qualificationPhoto, drvPhoto and carStatus fields must be non-null; an empty one
	 * leaves that image unchanged.
	 */
	private void showAuthInfo() {
		if (driverProfile != null) {

			// photo must be non-null; an empty string skips the avatar and leaves the layout's
			// image.
			if (driverProfile.photo.length()>0) {
				String url = CommonUtils.buildUrl("CXWL_SJTX_PIC",driverProfile.photo);
				headerImageView.setTag(url);
				// When load returns a bitmap it is drawn at once; when it returns null the default
				// is drawn and the callback redraws once the image arrives.
				Bitmap bitmap = HDApplication.bitmapLoader.load(url,
						new BitmapLoader.ImageCallback() {

					@Override
					public void onImageLoaded(Bitmap bitmap, String url) {
						headerBitmap = bitmap;
						// The avatar is scaled to one eighth of the screen width and then cut
						// round, e.g. a 1080 px screen gives 135 px.
						headerImageView.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8)));
					}
				});
				if (bitmap != null) {
					headerBitmap = bitmap;
					headerImageView.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8)));
				} else {
					headerImageView.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(defaultHeaderBitmap, HDApplication.screenWidth/8)));
				}
			}


			nameEditText.setText(driverProfile.nickname);
			sexTextView.setText(driverProfile.getGenderLabel());
			idNoEditText.setText(driverProfile.idCardNo);
			quacerNumEditText.setText(driverProfile.qualificationNum);

			// Same load pattern as the avatar, but the image is not rounded.
			if (driverProfile.qualificationPhoto.length()>0) {
				String url = CommonUtils.buildUrl("CXWL_CZZGZ_PIC",driverProfile.qualificationPhoto);
				qcImageView.setTag(url);
				Bitmap bitmap = HDApplication.bitmapLoader.load(url,
						new BitmapLoader.ImageCallback() {

					@Override
					public void onImageLoaded(Bitmap bitmap, String url) {
						qcBitmap = bitmap;
						qcImageView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8));
					}
				});
				if (bitmap != null) {
					qcBitmap = bitmap;
					qcImageView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8));
				} else {
					qcImageView.setImageBitmap(BitmapUtils.scaleBitmap(defaultHeaderBitmap, HDApplication.screenWidth/8));
				}
			}


			if (driverProfile.drvPhoto.length()>0) {
				String url = CommonUtils.buildUrl("CXWL_JSZ_PIC",driverProfile.drvPhoto);
				driverLicenceImageView.setTag(url);
				Bitmap bitmap = HDApplication.bitmapLoader.load(url,
						new BitmapLoader.ImageCallback() {

					@Override
					public void onImageLoaded(Bitmap bitmap, String url) {
						driverLicenceBitmap = bitmap;
						driverLicenceImageView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8));
					}
				});
				if (bitmap != null) {
					driverLicenceBitmap = bitmap;
					driverLicenceImageView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8));
				} else {
					driverLicenceImageView.setImageBitmap(BitmapUtils.scaleBitmap(defaultHeaderBitmap, HDApplication.screenWidth/8));
				}
			}


		}
	}

	/**
	 * Only the three image views get this listener; onClick tells them apart by comparing view
	 * identity with these fields.
	 */
	private void bindViews() {
		headerImageView = (ImageView)findViewById(R.id.imageViewHeader);
		headerImageView.setOnClickListener(this);
		nameEditText = (EditText)findViewById(R.id.editTextName);
		sexTextView = (TextView)findViewById(R.id.textViewSex);
		idNoEditText = (EditText)findViewById(R.id.editTextIdNo);
		quacerNumEditText = (EditText)findViewById(R.id.editTextQuacerNum);
		qcImageView = (ImageView)findViewById(R.id.imageViewQc);
		qcImageView.setOnClickListener(this);
		driverLicenceImageView = (ImageView)findViewById(R.id.imageViewDriverLicence);
		driverLicenceImageView.setOnClickListener(this);
	}

	private void initTitle() {
		setupBackButton();
		setTitle("我的认证");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_auth_info);

		// driverProfile and defaultHeaderBitmap must be set before initScreen, because
		// showAuthInfo reads both.
		driverProfile = app.driverInfo;
		// Decoded before initScreen because showAuthInfo may draw it as a placeholder.
		defaultHeaderBitmap = BitmapFactory.decodeResource(resources,R.mipmap.defaultheader);

		initScreen();
		// Sent after initScreen, so the cached values are visible while the request is pending.
		requestAuthInfo();
	}

	private void requestAuthInfo() {
		// Request code 4 is how onResponse recognises this reply.
		new HttpRequestThread(
				(byte) 4,
				ApiConfig.apiUrl,
				ApiRequests.buildFirmInfoRequest(
						app.driverInfo
						),
				this
				);
	}

	@Override
	public void onResponse(byte code, String response) {
		super.onResponse(code, response);
		// Replies with other codes are left to the superclass.
		if (code == 4) {
			try {
				authResponse = ResponseParser.parseProfile(response);
				if (authResponse.success) {
					authInfoHandler.sendEmptyMessage(0);
				} else {
					// On failure the base class handler gets 100 with the server message in
					// pendingMessage; code GB2006 also sends 200.
					pendingMessage = authResponse.message;
					handler.sendEmptyMessage(100);
					if ("GB2006".equals(authResponse.code)) {
						handler.sendEmptyMessage(200);
					}
				}
			} catch (Exception e) {
				// Parse errors and any other exception here end up as message 101.
				handler.sendEmptyMessage(101);
			}
		}

	}

	/**
	 * Builds a full-screen popup around a PhotoView, with the bitmap scaled to the screen width
	 * and anchored at the top of the title view.
	 */
	protected void showEnlargedImage(Bitmap bitmap){
		final Bitmap placeholder = BitmapFactory.decodeResource(resources,R.mipmap.defaultimg);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_image,null, true);
		RelativeLayout layoutPopup = (RelativeLayout)popupView.findViewById(R.id.layoutPopup);
		PhotoView photoView = new PhotoView(this);
		layoutPopup.addView(photoView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		photoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth));
		photoPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,  
				LayoutParams.MATCH_PARENT); 
		photoPopup.setFocusable(true);   
		// A background drawable is needed for setOutsideTouchable to close the popup on a touch
		// outside it.
		photoPopup.setBackgroundDrawable(new BitmapDrawable());   
		photoPopup.setOutsideTouchable(true);  
		photoPopup.showAtLocation((View) findViewById(R.id.title), Gravity.TOP, 0, 0);  

		// Tapping the popup closes it
		popupView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (photoPopup != null) {
					photoPopup.dismiss();
					// Clearing the field makes a second tap a no-op.
					photoPopup = null;
					placeholder.recycle();
				}
			}
		});
	}

	/**
	 * Views must be bound before showAuthInfo, which writes into them.
	 */
	protected void initScreen() {
		initTitle();
		bindViews();
		showAuthInfo();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Bitmap bitmap = null;
		// Only the three images open the popup, and only once their bitmap has loaded.
		if (v == headerImageView) {
			bitmap = headerBitmap;
			if (bitmap == null) {
				return;
			}
		} else if (v == qcImageView) {
			bitmap = qcBitmap;
			if (bitmap == null) {
				return;
			}
		} else if (v == driverLicenceImageView) {
			bitmap = driverLicenceBitmap;
			if (bitmap == null) {
				return;
			}
		} else {
			return;
		}

		showEnlargedImage(bitmap);
	}
}
