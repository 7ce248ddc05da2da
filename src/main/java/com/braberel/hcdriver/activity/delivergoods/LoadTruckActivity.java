/*
 * Records how much a truck loaded for the current trade, with a photo of the loading document, or
 * cancels the trade. Submitting runs three requests in a chain. The photo upload (type 51) yields
 * a file token, the file-read request (type 52) turns that token into a path, and the load request
 * (type 38) sends the amount with that path. Each success in onResponse posts a what code to
 * mHandler, which calls the next step, so the steps run strictly in that order and share state
 * through the response fields and mAmount. A photo is chosen from the camera or the album, then
 * cropped, then rotated.
 */
package com.braberel.hcdriver.activity.delivergoods;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.net.http.HttpRequestThread;
import app.util.ActivityStack;
import app.util.BitmapUtils;
import app.util.ImagePicker;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import response.ApiResponse;
import response.DetailWrapper;
import response.PhoneWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

public class LoadTruckActivity extends SuperActivity{
	private double mAmount;
	/**
	 * Full-size cropped bitmap that gets uploaded, while the ImageView shows only a scaled copy.
	 * It stays null until a crop succeeds, and while null it blocks submitting.
	 */
	private Bitmap mLadingPhoto;//装车单据照片
	/**
	 * Degrees to rotate the cropped photo. It is taken from the camera photo's rotation, reset to
	 * 0 for album picks, and applied when the crop result (5002) arrives.
	 */
	private int mPhotoRotate = 0;

	private EditText mEditTextNum;//装车量
	private ImageView mImageViewPoundList;//装车单据照片
	private Button mButtonCommit;//提交
	private Button mButtonCancel;//取消
	
	private ApiResponse mCancelTradeResponse;
	private ApiResponse mLoadTruckResponse;
	private DetailWrapper mUploadPhotoResponse;
	private PhoneWrapper mFilePathResponse;
	/**
	 * Created with the activity on the thread that builds it. It holds the activity only weakly,
	 * so queued messages do not keep a finished activity alive.
	 */
	private LoadTruckHandler mHandler = new LoadTruckHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_load_truck);
		
		initScreen();	
	}
	
	protected void initScreen() {
		initTitle();
		
		bindViews();	
	}
	
	private void initTitle(){
		setupBackButton();
		setTitle(resources.getString(R.string.loadTruck));
	}
	private void bindViews(){
		mEditTextNum=(EditText) findViewById(R.id.editTextNum);//装车量

		mImageViewPoundList=(ImageView) findViewById(R.id.imageViewPoundList);//装车单据照片
		mImageViewPoundList.setOnClickListener(this);

		mButtonCommit=(Button) findViewById(R.id.buttonSubmit);//提交
		mButtonCommit.setOnClickListener(this);

		mButtonCancel=(Button) findViewById(R.id.buttonCancel);//取消
		mButtonCancel.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    // Only RESULT_OK is handled; cancelled camera, album, crop or dialog results go straight
	    // to super.
	    if (resultCode == RESULT_OK) {
	    	switch(requestCode){
			case 5000://拍照后进入剪裁处理
				try {
					File mInCamera = new File(ImagePicker.cameraFilePath);
					mPhotoRotate = ImagePicker.getPhotoRotation();
					Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".provider", mInCamera) : Uri.fromFile(mInCamera);
					ImagePicker.startCrop(uri,this, true);
				} catch (Exception e) {
				}
				
				break;
			case 5001:
				if(data!=null){
					// Album images are used as picked, so any rotation left over from an earlier
					// camera shot is cleared.
					mPhotoRotate = 0;
					ImagePicker.startCrop(data.getData(),this, true);
				}
				
				break;
			case 5002://剪裁完成后读取位图处理
				//取得剪裁后的位图
				Bitmap bitmap = ImagePicker.getCroppedBitmap(data);
				if(bitmap!=null){
					if(mPhotoRotate!=0){//旋转照片
						bitmap = ImagePicker.rotateBitmap(bitmap, mPhotoRotate);
					}
					
					mLadingPhoto = bitmap;
					
					// Only the preview is scaled, to screenWidth/8, which is 135 on a
					// 1080-pixel-wide screen; mLadingPhoto keeps the full bitmap for upload.
					mImageViewPoundList.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth/8));
				}
				
				// Runs after every crop result, even when the bitmap is null, so the camera temp
				// file is removed; any failure here is ignored.
				try {
					File mInCamera = new File(ImagePicker.cameraFilePath);
					if (mInCamera.exists()) {
						mInCamera.delete();
					}
				} catch (Exception e) {
				}
				break;
			case 1001://确认取消运单
				// Reached only after the user confirms the dialog that onClick opened with request
				// code 1001.
				requestCancelTrade();
				
				break;
	    	}
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view){
		// super.onClick runs first. takePhotoView, albumView and popupWindow come from
		// SuperActivity and are matched by reference.
		super.onClick(view);
		
		if(view == mImageViewPoundList){
			showPhotoPopup();
			hideKeyboard();
			return;
		}
		
		if(view == takePhotoView){
			try {
				ImagePicker.openCamera(this);
			} catch (Exception e) {
				// If opening the camera throws, on API 23 and above the camera and storage
				// permissions are requested separately (1020, 1021), and only those not yet
				// granted. The user must tap again after granting.
				showToastMessage("请打开拍照权限");
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 1020);
					}
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1021);
					}
				}
			}
			
			// The popup is dismissed and cleared whether or not the camera opened.
			if(popupWindow==null){
				return;
			}
			
			popupWindow.dismiss();
			popupWindow=null;
			return;
		}
		
		if(view == albumView){
			ImagePicker.openAlbum(this);
			
			if(popupWindow==null){
				return;
			}
			
			popupWindow.dismiss();
			popupWindow=null;
			
			return;
		}

		if(view == mButtonCommit){
			validateAndSubmit();
			return;
		}

		if(view == mButtonCancel){
			showConfirmDialog("确定要取消该运单吗？", 1001);
			return;
		}
	}

	/**
	 * 验证和提交
	 */
	private void validateAndSubmit(){
		// Checks run in order, and the first failure shows a toast and stops: empty text, an
		// unparsable or non-positive amount, then a missing photo. For example, "0" fails the >0
		// check, "abc" lands in the catch, and "12.5" passes and stays in mAmount for
		// submitLoadAmount.
		String numStr = mEditTextNum.getText().toString().trim();
		if(numStr.length()==0){
			showToastMessage("请输入装车量");
			return;
		}
		try{
			mAmount = Double.parseDouble(numStr);
			if(mAmount<=0){
				showToastMessage("装车量必须大于0");
				return;
			}
		}
		catch(Exception exp){
			showToastMessage("装车量非法");
			return;
		}
		
		if(mLadingPhoto==null){
			showToastMessage("请拍摄装车单据图片");
			return;
		}
		
		//上传装车单据图片
		uploadReceipt("CXWL_ZCDJ_FILE", mLadingPhoto);
	}
	
	/**
	 * 提交装车量
	 */
	private void submitLoadAmount(){
		// Depends on mFilePathResponse from a successful type 52 response. Its path is passed as
		// the load bill.
		requestLoad(mAmount, mFilePathResponse.path);
	}

	/**
	 * 显示结果，并跳转
	 */
	private void showLoadSuccess(){
		showToastMessage("装车成功");
		finish();
	}
	/**
	 * 通知取消结果
	 */
	private void showCancelSuccess(){
		showToastMessage("取消成功");
		
		// Closes every activity on the stack except the main one, not just this screen as
		// showLoadSuccess does.
		ActivityStack.finishAllExceptMain();
	}

	private static class LoadTruckHandler extends Handler {
		private WeakReference<LoadTruckActivity> refActivity;
		
		private LoadTruckHandler(LoadTruckActivity activity){
			refActivity = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// A null reference means the activity is gone, and whichever step the message asked
			// for is dropped.
			LoadTruckActivity viewActivity = refActivity.get();
			switch(msg.what){
				case 0://通知取消结果
					if(viewActivity!=null){
						viewActivity.showCancelSuccess();
					}
					
					break;
				case 1://查询照片上传结果
					if(viewActivity!=null){
						viewActivity.queryUploadResult();
					}
					
					break;
				case 2://提交装车量
					if(viewActivity!=null){
						viewActivity.submitLoadAmount();
					}
					
					break;
				case 3://显示装车结果，并跳转
					if(viewActivity!=null){
						viewActivity.showLoadSuccess();
					}
					
					break;
			}

			super.handleMessage(msg);
		}
	}
	/**
	 * 查询上传结果
	 */
	private void queryUploadResult(){
		// The upload response's fileToken is used as the key for the read request.
		requestFilePath(mUploadPhotoResponse.fileToken);
	}

	@Override
	public void onResponse(byte type, String data) {
		super.onResponse(type, data);
		
		// Each case follows one pattern. It parses into its field, then on success posts the next
		// step to mHandler and returns. Otherwise pendingMessage is set before message 100 goes to
		// the inherited handler, code GB2006 also sends 200, and a parse exception sends 101.
		switch(type){
			case 13://取消运单结果
			{
				try{
					mCancelTradeResponse = ResponseParser.parseBaseResult(data);
					if (mCancelTradeResponse.success) {
						mHandler.sendEmptyMessage(0);
						return;
					}
					else{
						pendingMessage = mCancelTradeResponse.message;
						handler.sendEmptyMessage(100);
						
						if("GB2006".equals(mCancelTradeResponse.code)){
							handler.sendEmptyMessage(200);
						}
					}
				}
				catch(Exception exp){
					handler.sendEmptyMessage(101);
				}
				
				break;
			}
			case 51://文件上传结果
			{
				try{
					mUploadPhotoResponse = ResponseParser.parseFileToken(data);
					if (mUploadPhotoResponse.success) {
						mHandler.sendEmptyMessage(1);

						return;
					}
					
					pendingMessage = mUploadPhotoResponse.message;
					handler.sendEmptyMessage(100);
				}
				catch(Exception exp){
					handler.sendEmptyMessage(101);
				}
				
				break;
			}
			case 52://文件下载
			{
				try{
					mFilePathResponse = ResponseParser.parsePath(data);
					if (mFilePathResponse.success) {
						mHandler.sendEmptyMessage(2);

						return;
					}
					
					pendingMessage = mFilePathResponse.message;
					handler.sendEmptyMessage(100);
				}
				catch(Exception exp){
					handler.sendEmptyMessage(101);
				}
								
				break;
			}
			case 38://装车结果
			{
				try{
					mLoadTruckResponse = ResponseParser.parseBaseResult(data);
					if (mLoadTruckResponse.success) {
						mHandler.sendEmptyMessage(3);

						return;
					}
					
					pendingMessage = mLoadTruckResponse.message;
					handler.sendEmptyMessage(100);
					
					if("GB2006".equals(mLoadTruckResponse.code)){
						handler.sendEmptyMessage(200);
					}
				}
				catch(Exception exp){
					handler.sendEmptyMessage(101);
				}
				break;
			}
		}
	}

	private void requestLoad(Double amount, String loadBill){
		// Byte 38 is the type onResponse switches on; the Double built from mAmount is unboxed
		// here.
		new HttpRequestThread((byte) 38, ApiConfig.apiUrl, ApiRequests.buildLoadRequest(app.driverInfo, app.trade, amount.doubleValue(), loadBill), this);
	}
	/**
	 * 上传装车单据照片
	 * @param fileTag
	 * @param receipt
	 */
	private void uploadReceipt(String fileTag, Bitmap receipt){
		// The full-size photo is sent as raw bytes, with fileTag and the session token in the header map.
		new HttpRequestThread((byte) 51, ApiConfig.uploadUrl, ApiRequests.buildHeaderMap(fileTag, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(receipt));
	}
	/**
	 * 请求文件路径
	 * @param fileToken
	 */
	private void requestFilePath(String fileToken){
		// The result returns as type 52, and its success triggers the load request.
		new HttpRequestThread((byte) 52, ApiConfig.apiUrl, ApiRequests.buildFileReadRequest(app.driverInfo, fileToken), this);
	}

	/**
	 * 提交取消运单请求
	 */
	private void requestCancelTrade(){
		// Uses the same app.driverInfo and app.trade as the load request; the result arrives as
		// type 13.
		new HttpRequestThread((byte) 13, ApiConfig.apiUrl, ApiRequests.buildTradeCloseRequest(app.driverInfo, app.trade), this);
	}
}
