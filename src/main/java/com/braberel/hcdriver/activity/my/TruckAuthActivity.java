/*
 * Runs the vehicle certification screen: it shows the driver's saved vehicle data and review
 * status, collects the plate number, length, model, load, licence number and three photos, and
 * submits them. Submitting is a chain of requests. Each photo is uploaded (tag 51), its returned
 * file token is looked up for a path (tag 52), and that path is stored in authRequest; after the
 * third photo the vehicle request (tag 8) is sent. onResponse parses each reply and posts a
 * message to ResultHandler, which calls the next step, while failures go to the inherited handler
 * and end the chain. uploadStep, photoType and photoRotation carry state between these callbacks
 * and the picker results.
 */
package com.braberel.hcdriver.activity.my;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.BitmapLoader;
import app.util.BitmapUtils;
import app.util.CommonUtils;
import app.util.ImagePicker;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.common.PhotoDemoActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.GoodsInfo;
import response.ApiResponse;
import response.DetailWrapper;
import response.PhoneWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

//车辆认证
public class TruckAuthActivity extends SuperActivity {
	private TextView statusText;
	private TextView truckLengthText, truckModelText;
	private Button submitButton;
	private ImageView truckFrontImage, drivingLicenceImage, drivingLicenceAttachImage;
	private TextView truckFrontDemoText, drivingLicenceDemoText, drivingLicenceAttachDemoText;
	private LinearLayout truckLengthLayout, truckModelLayout;
	private EditText carNoInput, truckWeightInput, drivingLicenceInput;

	private String truckLength = "不限", truckModel = "不限";
	private boolean textChangeGuard = false;
	/**
	 * photoRotation is set from the camera result and applied when the crop comes back. photoType
	 * is set by the image click and read by the crop result, so that click must come first.
	 */
	private int photoRotation = 0, photoType;
	private Bitmap truckFrontBitmap, drivingLicenceBitmap, drivingLicenceAttachBitmap;
	/**
	 * Index 0 to 2 of the photo now being uploaded. uploadCurrentPhoto and onSubmitSuccess both
	 * switch on it, so it must not change between an upload and its path reply.
	 */
	private int uploadStep;
	/**
	 * onResponse writes these reply objects before posting the message whose handler reads them.
	 */
	private PhoneWrapper pathResult;
	private DetailWrapper uploadResult;
	/**
	 * Built in validateAndSubmit, then filled with the three photo paths one by one before it is
	 * sent.
	 */
	private GoodsInfo authRequest;
	private ApiResponse authResult;

	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, the main thread for an Activity.
	 */
	private ResultHandler resultHandler = new ResultHandler(this);

	//上传图片
	private void uploadPhoto(String classifyCode, Bitmap bitmap) {
		// Tag 51 routes the reply to the matching case in onResponse. The bitmap goes as raw
		// bytes, with the classify code and token passed to the header builder.
		new HttpRequestThread((byte) 51, ApiConfig.uploadUrl, ApiRequests.buildHeaderMap(classifyCode, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(bitmap));
	}

	//请求已上传文件的信息
	private void requestFilePath(String fileName) {
		// Tag 52 routes the reply to the path parser in onResponse.
		new HttpRequestThread((byte) 52, ApiConfig.apiUrl, ApiRequests.buildFileReadRequest(app.driverInfo, fileName), this);
	}

	//处理添加结果
	private void onAddSuccess() {
		showToastMessage("添加成功");
		finish();
	}

	//处理上传结果
	private void onUploadSuccess() {
		// Uses the token from the last upload reply to ask for that file's path, which continues
		// the chain.
		requestFilePath(uploadResult.fileToken);
	}

	//开始上传图片
	private void uploadCurrentPhoto() {
		String photoClassify;
		Bitmap photoImage;
		// Maps step to photo and classify code: 0 is the truck photo, 1 the licence front, 2 the
		// attachment. Any other value returns without a request.
		switch (uploadStep) {
			case 0:
				photoImage = truckFrontBitmap;
				photoClassify = "CXWL_CL_PIC";
				break;
			case 1:
				photoImage = drivingLicenceBitmap;
				photoClassify = "CXWL_XSZ_PIC";
				break;
			case 2:
				photoImage = drivingLicenceAttachBitmap;
				photoClassify = "CXWL_XSZ_FILE";
				break;
			default:
				return;
		}
		uploadPhoto(photoClassify, photoImage);
	}

	//保存当前图片路径并上传下一张，全部上传后提交认证信息
	private void onSubmitSuccess() {
		// Each case records the path of the photo just uploaded and moves on. After step 2 the
		// vehicle request is sent and uploadStep stays at 2.
		switch (uploadStep) {
			case 0:
				authRequest.carPhoto = pathResult.path;
				uploadStep = 1;
				uploadCurrentPhoto();
				break;
			case 1:
				authRequest.licenseFront = pathResult.path;
				uploadStep = 2;
				uploadCurrentPhoto();
				break;
			case 2:
				authRequest.licenseBack = pathResult.path;
				//提交认证信息
				submitAuthRequest();
				break;
		}
	}

	//初始化界面控件
	private void initViews() {
		statusText = (TextView) findViewById(R.id.textViewStatus);
		truckFrontImage = (ImageView) findViewById(R.id.imageViewTruckFrontPhoto);
		truckFrontImage.setOnClickListener(this);
		truckFrontDemoText = (TextView) findViewById(R.id.textViewTruckFrontPhotoDemo);
		truckFrontDemoText.setOnClickListener(this);

		carNoInput = (EditText) findViewById(R.id.editTextCarNo);
		//输入字符自动转换为大写字母
		carNoInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable content) {
				// setText below fires afterTextChanged again. With the flag set, that nested call
				// only clears the flag instead of rewriting the text once more.
				if (textChangeGuard) {
					textChangeGuard = false;
				} else {
					String value = content.toString();
					if (value.length() > 0) {
						//是否包含小写字母
						boolean containsLowercaseLetters = false;
						for (int i = 0; i < value.length(); i++) {
							char temp = value.charAt(i);
							if (temp >= 'a' && temp <= 'z') {
								containsLowercaseLetters = true;
								break;
							}
						}
						if (containsLowercaseLetters) {
							//修改标志，避免形成递归调用
							textChangeGuard = true;
							//记录当前光标
							int currentSelection = carNoInput.getSelectionStart();
							//替换字符串
							value = value.toUpperCase();
							carNoInput.setText(value);
							//恢复光标
							carNoInput.setSelection(currentSelection);
						}
					}
				}
			}
		});

		truckLengthLayout = (LinearLayout) findViewById(R.id.layoutTruckLength);
		truckLengthLayout.setOnClickListener(this);
		truckLengthText = (TextView) findViewById(R.id.textViewTruckLength);
		truckModelLayout = (LinearLayout) findViewById(R.id.layoutTruckModel);
		truckModelLayout.setOnClickListener(this);
		truckModelText = (TextView) findViewById(R.id.textViewTruckModel);

		truckWeightInput = (EditText) findViewById(R.id.editTextTruckWeight);
		drivingLicenceInput = (EditText) findViewById(R.id.editTextDrivingLicenceNo);

		drivingLicenceImage = (ImageView) findViewById(R.id.imageViewDrivingLicence);
		drivingLicenceImage.setOnClickListener(this);
		drivingLicenceDemoText = (TextView) findViewById(R.id.textViewDrivingLicenceDemo);
		drivingLicenceDemoText.setOnClickListener(this);
		drivingLicenceAttachImage = (ImageView) findViewById(R.id.imageViewDrivingLicenceAttach);
		drivingLicenceAttachImage.setOnClickListener(this);
		drivingLicenceAttachDemoText = (TextView) findViewById(R.id.textViewDrivingLicenceAttachDemo);
		drivingLicenceAttachDemoText.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.buttonSubmit);
		submitButton.setOnClickListener(this);

		truckModelText.setText(truckModel);
		truckLengthText.setText(truckLength);

		// A non-empty plate code marks a vehicle already on file, so the form is filled from it.
		// Status 1, 2 and 3 get their own labels, and a status of 3 also relabels the button.
		if (app.driverInfo.plateCode.length() > 0) {
			switch (app.driverInfo.carStatus) {
				case 1:
					statusText.setText("待审核");
					break;
				case 2:
					statusText.setText("已认证");
					break;
				case 3:
					statusText.setText("已驳回");
					submitButton.setText("重新认证");
					break;
			}
			carNoInput.setText(app.driverInfo.plateCode);
			truckLength = app.driverInfo.vehicle.carLength;
			truckLengthText.setText(truckLength);
			truckModel = app.driverInfo.vehicle.carModel;
			truckModelText.setText(truckModel);
			truckWeightInput.setText(app.driverInfo.vehicle.loadTon);
			drivingLicenceInput.setText(app.driverInfo.vehicle.licenseNo);
			if (app.driverInfo.vehicle.carPhoto.length() > 0) {
				String bitmapUrl = CommonUtils.buildUrl("CXWL_CL_PIC", app.driverInfo.vehicle.carPhoto);
				truckFrontImage.setTag(bitmapUrl);
				// When load returns a bitmap, it is shown right away below. Either way, the stored
				// bitmap counts as the photo for submit, so an unchanged photo passes validation.
				truckFrontBitmap = HDApplication.bitmapLoader.load(bitmapUrl, new BitmapLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						// Kept for submit like a photo loaded at once, unless one was taken meanwhile.
						if (truckFrontBitmap == null) {
							truckFrontBitmap = bitmap;
							truckFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
						}
					}
				});
				// The preview passes screenWidth / 8 to scaleBitmap, for example 135 on a
				// 1080-pixel-wide screen.
				if (truckFrontBitmap != null) {
					truckFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(truckFrontBitmap, HDApplication.screenWidth / 8));
				}
			}
			if (app.driverInfo.vehicle.licenseFront.length() > 0) {
				String bitmapUrl = CommonUtils.buildUrl("CXWL_XSZ_PIC", app.driverInfo.vehicle.licenseFront);
				drivingLicenceImage.setTag(bitmapUrl);
				drivingLicenceBitmap = HDApplication.bitmapLoader.load(bitmapUrl, new BitmapLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (drivingLicenceBitmap == null) {
							drivingLicenceBitmap = bitmap;
							drivingLicenceImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
						}
					}
				});
				if (drivingLicenceBitmap != null) {
					drivingLicenceImage.setImageBitmap(BitmapUtils.scaleBitmap(drivingLicenceBitmap, HDApplication.screenWidth / 8));
				}
			}
			if (app.driverInfo.vehicle.licenseBack.length() > 0) {
				String bitmapUrl = CommonUtils.buildUrl("CXWL_XSZ_FILE", app.driverInfo.vehicle.licenseBack);
				drivingLicenceAttachImage.setTag(bitmapUrl);
				drivingLicenceAttachBitmap = HDApplication.bitmapLoader.load(bitmapUrl, new BitmapLoader.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (drivingLicenceAttachBitmap == null) {
							drivingLicenceAttachBitmap = bitmap;
							drivingLicenceAttachImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
						}
					}
				});
				if (drivingLicenceAttachBitmap != null) {
					drivingLicenceAttachImage.setImageBitmap(BitmapUtils.scaleBitmap(drivingLicenceAttachBitmap, HDApplication.screenWidth / 8));
				}
			}
			// Inputs are locked only when the status is pending review. In that case the submit
			// button is hidden.
			if (app.driverInfo.carStatus == 1) {
				statusText.setText("待审核");
				truckFrontImage.setEnabled(false);
				carNoInput.setEnabled(false);
				truckLengthLayout.setEnabled(false);
				truckModelLayout.setEnabled(false);
				truckWeightInput.setEnabled(false);
				drivingLicenceInput.setEnabled(false);
				drivingLicenceImage.setEnabled(false);
				drivingLicenceAttachImage.setEnabled(false);
				submitButton.setVisibility(View.GONE);
			} else if (app.driverInfo.carStatus == 3) {
				statusText.setText("已驳回");
			}
		}
	}

	//初始化标题栏
	private void initToolbar() {
		setupBackButton();
		setTitle("车辆认证");
	}

	//提交添加请求
	private void submitAuthRequest() {
		new HttpRequestThread((byte) 8, ApiConfig.apiUrl, ApiRequests.buildVehicleRequest(app.driverInfo, authRequest), this);
	}

	//提交数据
	private void validateAndSubmit() {
		// Length and model come from their text views, which hold "不限" unless a list choice or
		// saved data replaced them.
		String carNoValue = carNoInput.getText().toString().trim();
		String truckModelValue = truckModelText.getText().toString().trim();
		String truckLengthValue = truckLengthText.getText().toString().trim();
		String truckWeightValue = truckWeightInput.getText().toString().trim();
		String drivingLicenceValue = drivingLicenceInput.getText().toString().trim();
		// Checks run in order, and only the first missing item is reported.
		if (carNoValue.length() == 0) {
			showToastResId(R.string.hintCarNo);
		} else if (truckFrontBitmap == null) {
			showToastMessage("请拍摄车辆45度照片");
		} else if (drivingLicenceBitmap == null) {
			showToastMessage("请上传行驶证正本照片");
		} else if (drivingLicenceAttachBitmap == null) {
			showToastMessage("请上传行驶证附件副本照片");
		} else {
			authRequest = new GoodsInfo();
			// carId is copied only for a vehicle already on file. For a new vehicle it stays at
			// GoodsInfo's default.
			if (app.driverInfo.vehicle.carId.length() > 0) {
				authRequest.carId = app.driverInfo.vehicle.carId;
			}
			authRequest.plateCode = carNoValue;
			authRequest.carModel = truckModelValue;
			authRequest.carLength = truckLengthValue;
			authRequest.loadTon = truckWeightValue;
			authRequest.licenseNo = drivingLicenceValue;
			// Checked after the request is built, so a matching number stops the upload before any
			// photo is sent. A rejected vehicle (status 3) may be sent again under the same number.
			if (carNoValue.equals(app.driverInfo.plateCode) && app.driverInfo.carStatus != 3) {
				showToastMessage("当前车辆已认证，请勿重复认证");
			} else {
				//上传图片并提交认证请求
				uploadStep = 0;
				uploadCurrentPhoto();
			}
		}
	}

	//在主线程处理请求结果
	private static class ResultHandler extends Handler {
		/**
		 * A weak reference keeps pending messages from holding on to a closed activity. Messages
		 * that arrive after it is collected are dropped.
		 */
		private WeakReference<TruckAuthActivity> activityRef;

		private ResultHandler(TruckAuthActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TruckAuthActivity activity = activityRef.get();
			switch (msg.what) {
				case 0:
					if (activity != null) {
						activity.onAddSuccess();
					}
					break;
				case 1:
					if (activity != null) {
						activity.onUploadSuccess();
					}
					break;
				case 2:
					if (activity != null) {
						activity.onSubmitSuccess();
					}
					break;
				default:
			}
			// super is called for every message, including the ones for a collected activity.
			super.handleMessage(msg);
		}
	}

	//获取请求结果
	@Override
	public void onResponse(byte tag, String responseText) {
		// The inherited handling runs first, then this screen's tags. Tags other than 8, 51 and 52
		// are ignored here.
		super.onResponse(tag, responseText);
		switch (tag) {
			case 8:
				try {
					authResult = ResponseParser.parseBaseResult(responseText);
					if (authResult.success) {
						resultHandler.sendEmptyMessage(0);
					} else {
						// On a server failure, the message is stored for the inherited handler
						// (code 100) and nothing more is posted, so the chain stops here.
						pendingMessage = authResult.message;
						handler.sendEmptyMessage(100);
						// Only for a failed vehicle request whose code equals "GB2006" is message
						// 200 also posted to the inherited handler.
						if ("GB2006".equals(authResult.code)) {
							handler.sendEmptyMessage(200);
						}
					}
				} catch (Exception error) {
					// A reply that cannot be parsed posts 101 and also ends the chain. Cases 51
					// and 52 handle failures the same way.
					handler.sendEmptyMessage(101);
				}
				break;
			case 51:
				try {
					uploadResult = ResponseParser.parseFileToken(responseText);
					if (uploadResult.success) {
						resultHandler.sendEmptyMessage(1);
					} else {
						pendingMessage = uploadResult.message;
						handler.sendEmptyMessage(100);
					}
				} catch (Exception error) {
					handler.sendEmptyMessage(101);
				}
				break;
			case 52:
				try {
					pathResult = ResponseParser.parsePath(responseText);
					if (pathResult.success) {
						resultHandler.sendEmptyMessage(2);
					} else {
						pendingMessage = pathResult.message;
						handler.sendEmptyMessage(100);
					}
				} catch (Exception error) {
					handler.sendEmptyMessage(101);
				}
				break;
		}
	}

	//初始化页面
	protected void initScreen() {
		// Must run after setContentView, because both steps look up views from the layout.
		initToolbar();
		initViews();
	}

	//处理拍照、相册、裁剪及列表选择的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored, which leaves the current photos and choices as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 5000:
					try {
						//获取照片保存地址
						File photoFile = new File(ImagePicker.cameraFilePath);
						//获取旋转角度
						photoRotation = ImagePicker.getPhotoRotation();
						Uri uri;
						//适配安卓7.0
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
						} else {
							uri = Uri.fromFile(photoFile);
						}
						ImagePicker.startCrop(uri, this);
					} catch (Exception error) {
					}
					break;
				case 5001:
					//裁剪从相册选择的照片
					if (data != null) {
						// Album images get no rotation, so an angle left over from an earlier
						// camera shot is cleared.
						photoRotation = 0;
						ImagePicker.startCrop(data.getData(), this);
					}
					break;
				case 5002:
					// photoType, set when an image was tapped, decides which of the three photos
					// the cropped bitmap replaces. A photo taken this way also wins over a saved
					// image still loading, because the load callbacks only fill null fields.
					Bitmap truckBitmap = ImagePicker.getCroppedBitmap(data);
					if (truckBitmap != null) {
						//设置图像旋转角度
						if (photoRotation != 0) {
							truckBitmap = ImagePicker.rotateBitmap(truckBitmap, photoRotation);
						}
						switch (photoType) {
							case 0:
								truckFrontBitmap = truckBitmap;
								truckFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(truckBitmap, HDApplication.screenWidth / 8));
								break;
							case 1:
								drivingLicenceBitmap = truckBitmap;
								drivingLicenceImage.setImageBitmap(BitmapUtils.scaleBitmap(truckBitmap, HDApplication.screenWidth / 8));
								break;
							case 2:
								drivingLicenceAttachBitmap = truckBitmap;
								drivingLicenceAttachImage.setImageBitmap(BitmapUtils.scaleBitmap(truckBitmap, HDApplication.screenWidth / 8));
								break;
						}
					}
					try {
						//删除照片
						File photoFile = new File(ImagePicker.cameraFilePath);
						if (photoFile.exists()) {
							photoFile.delete();
						}
					} catch (Exception error) {
					}
					break;
				case 1001:
					// The list screen returns the chosen index, and a missing extra falls back to
					// 0, the first entry.
					int lengthIndex = data.getIntExtra("position", 0);
					truckLength = app.carLengths.get(lengthIndex);
					truckLengthText.setText(truckLength);
					break;
				case 1002:
					int modelIndex = data.getIntExtra("position", 0);
					truckModel = app.carModels.get(modelIndex);
					truckModelText.setText(truckModel);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//事件处理
	@Override
	public void onClick(View view) {
		super.onClick(view);
		// All three images open the same photo popup. photoType tells the later crop result which
		// slot to fill.
		if (view == truckFrontImage || view == drivingLicenceImage || view == drivingLicenceAttachImage) {
			if (view == truckFrontImage) {
				photoType = 0;
			} else if (view == drivingLicenceImage) {
				photoType = 1;
			} else if (view == drivingLicenceAttachImage) {
				photoType = 2;
			}
			showPhotoPopup();
			hideKeyboard();
		} else if (view == truckFrontDemoText) {
			openActivityWithType(PhotoDemoActivity.class, 2);
		} else if (view == drivingLicenceDemoText) {
			openActivityWithType(PhotoDemoActivity.class, 4);
		} else if (view == drivingLicenceAttachDemoText) {
			openActivityWithType(PhotoDemoActivity.class, 5);
		} else if (view == truckLengthLayout) {
			openDataList("请选择车长", app.carLengths, 1001);
		} else if (view == truckModelLayout) {
			openDataList("请选择车型", app.carModels, 1002);
		} else if (view == takePhotoView) {
			try {
				ImagePicker.openCamera(this);
			} catch (Exception error) {
				//请求拍照权限和存储卡写入权限
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 10200);
					}
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10201);
					}
				} else {
					showToastMessage("请打开拍照权限");
				}
			}
			// The popup is dismissed and cleared after the camera attempt, whether or not it
			// succeeded.
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		} else if (view == albumView) {
			ImagePicker.openAlbum(this);
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		} else if (view == submitButton) {
			validateAndSubmit();
		}
	}

	//窗口创建事件处理
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initScreen, because initViews calls findViewById.
		setContentView(R.layout.activity_truck_auth);
		initScreen();
	}
}
