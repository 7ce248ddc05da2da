/*
 * Base activity for the app's screens. It registers each instance in ActivityStack on create,
 * removes it on destroy and records screen metrics on resume. It also supplies shared helpers for
 * title bars, toasts, loading dialogs, the photo popup and the common selector, confirm, list and
 * web screens. As an HttpCallback it shows a wait dialog when a request starts and dismisses it on
 * every response, adding a toast for failures. ActivityHandler turns numbered messages into toasts
 * or the login screen. DownloadHandler lets the downloadFile worker thread report progress,
 * failure and completion, after which the temporary file is renamed and an install intent starts.
 */
package com.braberel.hcdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.net.http.HttpCallback;
import app.util.ActivityStack;
import app.util.ApkInstaller;
import app.util.CommonUtils;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.common.CommonConfirmActivity;
import com.braberel.hcdriver.activity.common.CommonDataListActivity;
import com.braberel.hcdriver.activity.common.CommonImageCodeActivity;
import com.braberel.hcdriver.activity.common.CommonSelectAreaActivity;
import com.braberel.hcdriver.activity.common.CommonWebContentActivity;
import com.braberel.hcdriver.activity.searchgoods.DistanceCalcActivity;
import com.braberel.hcdriver.activity.user.LoginActivity;
import model.Area;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
* 基类
*/
public abstract class SuperActivity extends Activity implements OnClickListener, HttpCallback
{
	/**
	 * Public handler through which codes reach the UI thread: 100 shows pendingMessage or the
	 * generic data error, 101 the data error, 102 a timeout toast, and 200 opens the login screen.
	 */
	public static class ActivityHandler extends Handler
	{
		private WeakReference<SuperActivity> activityRef;

		private ActivityHandler(SuperActivity activity)
		{
			activityRef = new WeakReference<SuperActivity>(activity);
		}

		@Override
        public void handleMessage(Message msg)
        {
			SuperActivity activity = activityRef.get();

			switch (msg.what)
			{
				case 100:
					// pendingMessage has to be filled before message 100 is sent; when it is null
					// or empty the generic data-error string is shown instead.
					if (activity.pendingMessage!=null && activity.pendingMessage.length()>0)
						activity.showToastMessage(activity.pendingMessage);
					else
						activity.showToastResId(R.string.dataError);
					
					break;

				case 101:
					activity.showToastResId(R.string.dataError);
					break;
					
				case 200:
					// The static LoginActivity.running flag keeps repeated 200 messages from
					// stacking several login screens; this class only ever sets it.
					if (!LoginActivity.running) {
						LoginActivity.running = true;
						activity.openActivity(LoginActivity.class);
					}
					break;
					
				case 102:
					activity.showToastMessage("连接超时");
					break;
			}

			super.handleMessage(msg);
        }
	}

	/**
	 * Receives the download thread's messages on the main thread: 0 carries the percentage in
	 * arg1, 1 signals failure, and 2 carries the file name in obj once the file is complete.
	 */
	private static class DownloadHandler extends Handler
	{
		private WeakReference<SuperActivity> activityRef;

		private DownloadHandler(SuperActivity activity)
		{
			activityRef = new WeakReference<SuperActivity>(activity);
		}

		@Override
        public void handleMessage(Message msg)
        {
			SuperActivity activity = activityRef.get();

			switch (msg.what)
			{
				case 0:
					if (activity.downloadDialog!=null)
					    activity.downloadDialog.setMessage("已下载" + msg.arg1 + "%");

					break;

				case 1:
					if (activity.downloadDialog!=null) {
						activity.downloadDialog.dismiss();
						activity.downloadDialog = null;
					}
					activity.showToastMessage("下载失败");
					break;

				case 2:
					if (activity.downloadDialog!=null) {
						activity.downloadDialog.dismiss();
						activity.downloadDialog = null;
					}

					// The data was written to name.tmp, so it is renamed to its final name before
					// the install intent points at that path under /HCDriver/ on external storage.
					activity.renameTempFile(msg.obj.toString());
					activity.startActivity(ApkInstaller.createInstallIntent(activity, Environment.getExternalStorageDirectory() + "/HCDriver/" + msg.obj.toString()));
					break;
			}

			super.handleMessage(msg);
        }
	}

	protected Button rightButton;

	protected PopupWindow popupWindow;
	protected TextView takePhotoView, albumView;
    protected ImageView backImageView, rightImageView;

	public HDApplication app;
	public Dialog loadingDialog;
	public Resources resources;

	/**
	 * Progress dialog of the running download; it is set to null once dismissed, so the handler's
	 * null checks skip later updates.
	 */
	private ProgressDialog downloadDialog;
	private DownloadHandler downloadHandler = new DownloadHandler(this);
	/**
	 * Set by the progress dialog's cancel listener on the main thread and read by the download
	 * loop, which stops before its next chunk.
	 */
	private boolean downloadCancelled;

	/**
	 * Set true when the user cancels the loading dialog; this class never resets it.
	 */
	protected boolean dialogCancelled;
	/**
	 * Time of the last progress message, used to send at most one update per 100 ms.
	 */
	private long lastProgressTime;

	protected String pendingMessage = "";
	public ActivityHandler handler = new ActivityHandler(this);

    //下载文件
	private void downloadFile(final String url) {
		// Downloads url into /HCDriver/<name>.tmp on a worker thread while a cancellable dialog
		// shows progress. When the file name derived from the url is empty, it only shows a toast
		// and starts nothing.
		final String filename = CommonUtils.getFileName(url);

		if (filename.length() > 0) {
			downloadCancelled = false;
			downloadDialog = ProgressDialog.show(this, "正在下载", "已下载0%", true, true);
			downloadDialog.show();

			downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showToastMessage("下载已取消");
					downloadCancelled = true;
				}
			});

			new Thread() {
				@Override
				public void run() {
					// Gives this worker thread a Looper, which Toast needs when showToastMessage
					// is called from it below; the Looper is quit at the end of run.
					Looper.prepare();

					try {
						URL httpUrl = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
						InputStream is = conn.getInputStream();

						String path = Environment.getExternalStorageDirectory() + "/HCDriver/";
						File dir = new File(path);
						if (!dir.exists())
							dir.mkdirs();

						File file = new File(dir,filename + ".tmp");
						if (!file.exists())
							file.createNewFile();

						FileOutputStream fos = new FileOutputStream(file);
						byte[] buff = new byte[1024];
						int downProgress = 0, fileSize = 0, numRead;
						conn.connect();

						// A status of 400 or above reports failure through message 1. fileSize
						// stays 0 and downProgress becomes -1, so neither completion test below
						// passes.
						if (conn.getResponseCode() >= 400) {
							downloadHandler.sendEmptyMessage(1);
							showToastMessage("连接超时");
							// 失败时不发送完成消息
							downProgress = -1;
						}
						else {
							// 获取文件大小
							fileSize = conn.getContentLength();
							int lastProgress = 0;

							// Reads 1 KB chunks until the stream ends or the dialog is cancelled.
							while (!downloadCancelled && is !=null && (numRead = is.read(buff)) > 0) {
								fos.write(buff, 0, numRead);
								downProgress += numRead;

								if (fileSize > 0) {
									// Multiplying as a long before dividing avoids int overflow
									// once more than about 21 million bytes have been read; for
									// example, 512000 of 2048000 bytes gives 25.
									int progress = (int) (downProgress * 100L / fileSize);

									if (progress >= 100)
										progress = 100;

									// 每%更新
									if (progress - lastProgress >= 1) {
										lastProgress = progress;
										long now = System.currentTimeMillis();

										// Even when the percentage rises, a message is sent only
										// if 100 ms have passed since the last one. lastProgress
										// is updated regardless, so a skipped percent is not sent
										// later.
										if (now - lastProgressTime >= 100) {
											lastProgressTime = now;

											Message message = new Message();
											message.what = 0;
											message.arg1 = progress;
											downloadHandler.sendMessage(message);
										}
									}
								}
							}
						}

						conn.disconnect();
						fos.close();
						is.close();

						// Without a content length (-1) a download that ran to its end is complete.
						if (fileSize == downProgress || (fileSize < 0 && !downloadCancelled)) {
							// With a known length, completion requires the byte count to match it
							// exactly; a stream that ended short leaves the .tmp file without a
							// completion message.
							Message message = new Message();
							message.what = 2;
							message.obj = filename;
							downloadHandler.sendMessage(message);
						}
					} catch (Exception ex) {
						// Any exception, including a failed connection or file write, is reported
						// as failure through message 1.
						downloadHandler.sendEmptyMessage(1);
					}

					Looper.myLooper().quit();
				}
			}.start();
		} else
			showToastMessage("文件名无效");
	}

	/**
	 * Called for message 2 to move name.tmp to name in the same /HCDriver/ directory.
	 */
	private void renameTempFile(String filename) {
		String path = Environment.getExternalStorageDirectory() + "/HCDriver/" + filename;

		File file = new File(path + ".tmp");
		file.renameTo(new File(path));
	}

	/**
	 * Copies the current display size and density into static HDApplication fields; it runs on
	 * every resume, so the values follow the latest window.
	 */
	private void updateScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		HDApplication.screenWidth = width;
		HDApplication.screenHeight = height;
		HDApplication.density = dm.density;
	}

	@Override
    public void onRequestStart()
	{
		showNetworkWait();
    }

	@Override
	public void onError(byte action, String hint)
	{
		dismissLoading();
		showToastMessage(hint);
	}

	@Override
    public void onBadResponse(byte action, int errorCode)
    {
		// Shows the numeric code, for example 500 becomes 错误代码：500.
		dismissLoading();
		showToastMessage("错误代码："+errorCode);
    }

	/**
	 * Subclasses that override these callbacks must call super to get the loading dialog
	 * dismissed, as LogoActivity does in onResponse.
	 */
	@Override
    public void onResponse(byte action, String result)
    {
		dismissLoading();
    }

	protected void setTitleRightImage(int resId)
	{
        rightImageView = (ImageView)findViewById(R.id.imageViewTitleRight);

        if (rightImageView!=null)
        {
            rightImageView.setImageResource(resId);
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setOnClickListener(this);
        }
	}

	/**
	 * Uses the app's item_spinner layout for the closed view and the platform dropdown row for the
	 * list, and preselects the first item.
	 */
	protected void setupSpinner(Spinner spinner, String[] items)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * The two areas travel through the shared application object rather than the intent, so they
	 * are stored before the screen opens.
	 */
	protected void startDistanceCalc(Area start, Area end) {
		app.startArea = start;
		app.endArea = end;

		openActivity(DistanceCalcActivity.class);
	}

	public void openActivity(Class<?> cls)
	{
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

    /**
     * The int is delivered to the opened screen as the "type" extra.
     */
    public void openActivityWithType(Class<?> cls, int type) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * With external storage mounted, a file already present under /HCDriver/ goes straight to the
     * installer; otherwise it is downloaded first. Without storage the url is opened through
     * CommonUtils.openUrl. Exceptions are ignored.
     */
    protected void openFile(final String url) {
        try {
            if (CommonUtils.isSdCardMounted()) {
                String filename = CommonUtils.getFileName(url);
                if (CommonUtils.fileExists("/HCDriver/", filename))
                    startActivity(ApkInstaller.createInstallIntent(this, Environment.getExternalStorageDirectory() + "/HCDriver/" + filename));
                else
                    downloadFile(url);
            } else
                CommonUtils.openUrl(this, url);
        } catch (Exception ex) {}
    }

	/**
	 * Uses the app name as title and 确定/取消 as buttons; the choice returns to onActivityResult with
	 * action as the request code.
	 */
	protected void showConfirmDialog(String info, int action)
	{
		openConfirmActivity(resources.getString(R.string.app_name), "确定", "取消", info, action);
	}

	protected void openWebContent(String title, String url, String htmlContent, String fileCode)
	{
		Intent intent = new Intent(this, CommonWebContentActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("content", htmlContent);
		intent.putExtra("fileName", fileCode);

		startActivity(intent);
	}

	/**
	 * action doubles as the request code, so the caller's onActivityResult can tell which
	 * confirmation answered.
	 */
	protected void openConfirmActivity(String title, String btnLeft, String btnRight, String info, int action)
	{
		Intent intent = new Intent(this, CommonConfirmActivity.class);
		intent.putExtra("titleStr", title);
		intent.putExtra("leftStr", btnLeft);
		intent.putExtra("rightStr", btnRight);
		intent.putExtra("info", info);

		startActivityForResult(intent, action);
	}

	/**
	 * The rows go through app.dataListRows instead of the intent, so they are set just before the
	 * list screen starts.
	 */
	protected void openDataList(String title, ArrayList<String> data, int action)
	{
		Intent intent = new Intent(this, CommonDataListActivity.class);
		intent.putExtra("titleStr", title);

		app.dataListRows = data;
		startActivityForResult(intent, action);
	}

    /**
     * Brings up the launcher without finishing this task's activities.
     */
    protected void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

	//默认显示标题栏中间的文字
	public void setTitle(String title)
	{
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);

		if (textViewTitle!=null)
			textViewTitle.setText(title);
	}

	/**
	 * Any exception from creating or showing the toast is ignored.
	 */
	public void showToastResId(int resId)
	{
		try {
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {}
	}

	public void showToastMessage(String msg)
	{
		try {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {}
	}

	public void showNetworkWait()
	{
		showLoading("正在联网中，请耐心等待...");
	}

	/**
	 * Clearing the field lets the next showLoading build a fresh dialog with new text.
	 */
	public void dismissLoading()
	{
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception ex) {}
	}

	protected void openImageCodePicker(int backAction)
	{
		startActivityForResult(new Intent(this, CommonImageCodeActivity.class), backAction);
	}

	/**
	 * Only the first call builds the dialog; while loadingDialog is non-null, a later call just
	 * shows it again and its text argument is ignored.
	 */
	public void showLoading(String text)
	{
		try {
			if (loadingDialog==null)
			{
				loadingDialog = new Dialog(this, R.style.customDialog);
				View view = LayoutInflater.from(this).inflate(R.layout.item_progress_dialog, null);
				TextView textViewContent = (TextView) view.findViewById(R.id.textViewContent);
				textViewContent.setText(text);

				loadingDialog.setContentView(view);
				loadingDialog.show();

				loadingDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialogCancelled = true;
					}
        	   });
			}
			else
				loadingDialog.show();
		} catch (Exception ex) {}
	}

    //设置标题栏右边按钮的文字
	protected void setTitleRightText(String rightText)
	{
		rightButton = (Button)findViewById(R.id.buttonTitleRight);

		if (rightButton!=null)
		{
			rightButton.setText(rightText);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
		}
	}

	/**
	 * Uses the decor view's window token, so it works whichever view holds focus.
	 */
	protected void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		if (manager != null)
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	protected void openAreaSelector(int requestCode) {
		startActivityForResult(new Intent(this, CommonSelectAreaActivity.class), requestCode);
	}

	//使用默认的标题栏后退按钮
	protected void setupBackButton()
	{
		backImageView = (ImageView) findViewById(R.id.imageViewBack);

		if (backImageView!=null)
		{
			backImageView.setVisibility(View.VISIBLE);
			backImageView.setOnClickListener(this);
		}
	}
 
	//关闭所有的Activity
	public void finishAllActivities()
	{
		ActivityStack.exitApp();
	}

	/**
	 * Fills popupWindow, takePhotoView and albumView. Clicks on the two options go to this
	 * activity's onClick, so a subclass has to handle them there. Cancel and taps on the blank
	 * area dismiss the popup and null it.
	 */
	protected void showPhotoPopup()
	{
	    LayoutInflater inflater = getLayoutInflater();
	    View popupRootView = inflater.inflate(R.layout.popup_take_photo, null);
	    popupWindow = new PopupWindow(popupRootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // A background drawable is set so that outside touches and the back key can dismiss the
	    // popup.
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    popupWindow.setFocusable(true);
	    popupWindow.setOutsideTouchable(true);

	    takePhotoView = (TextView)popupRootView.findViewById(R.id.textViewTakePhoto);
	    albumView = (TextView)popupRootView.findViewById(R.id.textViewAlbum);
	    TextView cancelButton = (TextView)popupRootView.findViewById(R.id.textViewCancel);

	    takePhotoView.setOnClickListener(this);
	    albumView.setOnClickListener(this);
	    cancelButton.setOnClickListener(new OnClickListener()
	        {
			    @Override
			    public void onClick(View v)
			    {
				     if (popupWindow!=null) {
					     popupWindow.dismiss();
					     popupWindow = null;
				     }
			    }
	        });

	    //点击空白处时，隐藏掉选择菜单
	    popupRootView.setOnClickListener(new OnClickListener()
	        {
			    @Override
			    public void onClick(View v)
			    {
				    if (popupWindow!=null) {
					    popupWindow.dismiss();
					    popupWindow = null;
				    }
			    }
	        });

	    //设置动画
	    popupWindow.setAnimationStyle(R.style.popupWindowStyle);

	    //设置菜单显示的位置
	    View anchorView = findViewById(R.id.title);
	    // The popup is anchored to the title view, or to the bottom view when a layout has no
	    // title; since it is shown at the bottom with zero offsets, only the anchor's window
	    // matters.
	    if (anchorView==null)
	    	anchorView = findViewById(R.id.bottom);
	    
	    popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

	    //API Level 23动态权限处理
		if (Build.VERSION.SDK_INT >= 23) {
			// On API 23 and above, the camera permission is requested with request code 0 while
			// the popup is showing.
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the title bar's back arrow is handled here; it finishes this screen.
		if (v==backImageView)
            this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		resources = getResources();
		app = (HDApplication)getApplication();

        CommonUtils.setStatusBarColor(this, R.color.mainColor);
		// Every screen registers itself so finishAllActivities can close them all through
		// ActivityStack.exitApp; onDestroy removes it again.
		ActivityStack.push(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityStack.remove(this);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateScreenMetrics();
	}

	@Override
    public void onStop()
	{
		super.onStop();
		// Dismissing the loading dialog when the screen stops keeps it from outliving the hidden
		// window; the next showLoading creates a new one.
		dismissLoading();
    }
}
