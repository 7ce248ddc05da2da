/*
 * Lets the driver change an order's load and unload weights and replace both slip photos, working
 * on a copy of app.trade. A photo is picked by camera (5000) or album (5001), both go through a
 * crop (5002), and the cropped image is stored in loadPhoto or unloadPhoto according to pickType.
 * On submit, onResponse parses each reply as it arrives and posts a step to ModifyHandler: message
 * 1 asks for the uploaded file's path, 2 records it and moves on, and 3 finishes. pictureKind
 * tells handlePhotoUploaded which slip the path belongs to, so it is set before every upload.
 */
package com.braberel.hcdriver.activity.my.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import app.util.BitmapLoader;
import app.util.BitmapUtils;
import app.util.CommonUtils;
import app.util.ImagePicker;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.OrderInfo;
import response.ApiResponse;
import response.DetailWrapper;
import response.PhoneWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Edits the weights and slip photos of the order in app.trade. Submitting runs a chain:
 * upload a photo (51), read its stored path with the returned token (52), record the path, repeat
 * for the other photo, then send the change (88).
 */
public class RejectedOrderModifyActivity extends SuperActivity {
    private EditText loadNumEdit, unloadNumEdit;
    /**
     * placeholderBitmap is decoded in onCreate before bindViews uses it; loadPhoto and unloadPhoto
     * are set only by a crop result, so both must be picked on this screen before
     * validateAndSubmit lets a change go out, even when the order already has slips.
     */
    private Bitmap placeholderBitmap, loadPhoto, unloadPhoto;
    private ImageView loadPhotoView, unloadPhotoView;
    private Button submitButton;
    private OrderInfo order;

    /**
     * 1 or 11, set by the clicked photo view before the picker opens and read when the crop
     * returns.
     */
    private int pickType;
    // 1-装车单据，11-卸车单据
    private int pictureKind, rotation = 0;
    /**
     * Written by onResponse and read by the next handler step.
     */
    private PhoneWrapper pathResult;
    private DetailWrapper uploadResult;
    private ApiResponse submitResult;

    private ModifyHandler modifyHandler = new ModifyHandler(this);

    private void uploadPhoto(String field, Bitmap bitmap) {
        // The field name sent in the headers tells which slip is uploaded; the bitmap goes as
        // bytes.
        new HttpRequestThread((byte) 51, ApiConfig.uploadUrl,
                ApiRequests.buildHeaderMap(field, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(bitmap));
    }

    private void requestFilePath(String token) {
        new HttpRequestThread((byte) 52, ApiConfig.apiUrl, ApiRequests.buildFileReadRequest(app.driverInfo, token), this);
    }

    /**
     * Runs after every successful upload, for either photo, using the token from the last upload
     * reply.
     */
    private void fetchLoadPhoto() {
        requestFilePath(uploadResult.fileToken);
    }

    private void handlePhotoUploaded() {
        // Stores the path under the slip of the upload just done.
        switch (pictureKind) {
            case 1:
                order.loadBill = pathResult.path;
                break;

            case 11:
                order.unloadBill = pathResult.path;
                break;
        }
        // Trace: with both bills empty the load slip (1) is uploaded first; its path fills
        // loadBill, so the unload slip (11) goes next; when both are set, submitModification runs.
        // A failure anywhere stops the chain, and the paths recorded so far are kept.
        if (order.loadBill.length() == 0) {
            pictureKind = 1;
            uploadPhoto("CXWL_ZCDJ_FILE", loadPhoto);
        } else if (order.unloadBill.length() == 0) {
            pictureKind = 11;
            uploadPhoto("CXWL_XCDJ_FILE", unloadPhoto);
        } else {
            submitModification();
        }
    }

    /**
     * Edits go into a fresh copy holding only id and weights, so app.trade changes only
     * after a successful submit. Photo paths are not copied; only handlePhotoUploaded fills them.
     */
    private void copyOrderForEdit() {
        // Must run before initScreen, since bindViews fills the edit fields from this copy.
        order = new OrderInfo();
        order.tradeId = app.trade.tradeId;
        order.loadNum = app.trade.loadNum;
        order.unloadNum = app.trade.unloadNum;
    }

    private void bindViews() {
        loadNumEdit = (EditText) findViewById(R.id.editTextLoadNum);
        loadPhotoView = (ImageView) findViewById(R.id.imageViewLoadPoundList);
        // onClick handles both photo views and the submit button.
        loadPhotoView.setOnClickListener(this);
        unloadNumEdit = (EditText) findViewById(R.id.editTextUnloadNum);
        unloadPhotoView = (ImageView) findViewById(R.id.imageViewUnloadPoundList);
        unloadPhotoView.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);
        loadNumEdit.setText(order.loadNum);
        unloadNumEdit.setText(order.unloadNum);
        Bitmap bitmap;
        // load pictures
        if (app.trade.loadBill.length() > 0) {
            // Existing slips come from app.trade, not the copy, and are only shown here; they
            // don't set loadPhoto or unloadPhoto.
            String url = CommonUtils.buildUrl("CXWL_ZCDJ_FILE", app.trade.loadBill);
            loadPhotoView.setTag(url);
            // A non-null return is shown now; otherwise the placeholder shows until the callback
            // sets the photo. Images are scaled to a seventh of screen width, e.g. 1080 gives 154.
            bitmap = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    loadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
                }
            });
            if (bitmap != null) {
                loadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
            } else {
                loadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(placeholderBitmap, HDApplication.screenWidth / 7));
            }
        }
        if (app.trade.unloadBill.length() > 0) {
            String url = CommonUtils.buildUrl("CXWL_XCDJ_FILE", app.trade.unloadBill);
            unloadPhotoView.setTag(url);
            bitmap = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    unloadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
                }
            });
            if (bitmap != null) {
                unloadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
            } else {
                unloadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(placeholderBitmap, HDApplication.screenWidth / 7));
            }
        }
    }

    private void initTitleBar() {
        setupBackButton();
        setTitle("运单修改");
    }

    /**
     * Copies the accepted weights and bill paths back to the shared order and sets its status to
     * 4, so screens reading app.trade see the change.
     */
    private void onModifySuccess() {
        showToastMessage("修改成功");
        app.trade.tradeStatus = 4;
        app.trade.unloadNum = order.unloadNum;
        app.trade.loadNum = order.loadNum;
        app.trade.loadBill = order.loadBill;
        app.trade.unloadBill = order.unloadBill;
        finish();
    }

    private void submitModification() {
        // Sends the copy with both weights and both slip paths.
        new HttpRequestThread((byte) 88, ApiConfig.apiUrl, ApiRequests.buildTradeAmountRequest(app.driverInfo,
                order), this);
    }

    private void validateAndSubmit() {
        // Checks run in this order and only the first failure is shown; the weights are checked
        // only for emptiness.
        String loadNum = loadNumEdit.getText().toString().trim();
        String unloadNum = unloadNumEdit.getText().toString().trim();
        if (loadNum.length() == 0) {
            showToastMessage("装车重量不能为空");
        } else if (loadPhoto == null) {
            showToastMessage("请选择装车单据图片");
        } else if (unloadNum.length() == 0) {
            showToastMessage("卸车重量不能为空");
        } else if (unloadPhoto == null) {
            showToastMessage("请选择卸车单据图片");
        } else {
            // The weights are written into the copy only once every check passes.
            order.loadNum = loadNum;
            order.unloadNum = unloadNum;
            // A path recorded by an earlier attempt is not uploaded again, unless its photo was
            // picked anew since.
            if (order.loadBill.length() == 0) {
                pictureKind = 1;
                uploadPhoto("CXWL_ZCDJ_FILE", loadPhoto);
            } else if (order.unloadBill.length() == 0) {
                pictureKind = 11;
                uploadPhoto("CXWL_XCDJ_FILE", unloadPhoto);
            } else {
                submitModification();
            }
        }
    }

    @Override
    public void onResponse(byte messageType, String content) {
        super.onResponse(messageType, content);
        switch (messageType) {
            // A failed upload stores its message and breaks to the tail below; a parse error sends
            // 101 and returns.
            case 51:
                try {
                    uploadResult = ResponseParser.parseFileToken(content);
                    if (uploadResult.success) {
                        modifyHandler.sendEmptyMessage(1);
                        return;
                    } else {
                        pendingMessage = uploadResult.message;
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                    return;
                }
                break;

            case 52:
                try {
                    pathResult = ResponseParser.parsePath(content);
                    if (pathResult.success) {
                        modifyHandler.sendEmptyMessage(2);
                        return;
                    } else {
                        pendingMessage = pathResult.message;
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                    return;
                }
                break;

            // Submission handles each of its outcomes and returns, so the tail never runs for 88.
            case 88:
                try {
                    submitResult = ResponseParser.parseBaseResult(content);
                    if (submitResult.success) {
                        modifyHandler.sendEmptyMessage(3);
                    } else {
                        pendingMessage = submitResult.message;
                        handler.sendEmptyMessage(100);
                        if ("GB2006".equals(submitResult.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                }
                return;

            default:
                return;
        }
        // Reached only when an upload or a path read reports failure, after pendingMessage was
        // set; sending 100 here ends the chain.
        try {
            handler.sendEmptyMessage(100);
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen() {
        initTitleBar();
        bindViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected_order_modify);
        // The copy and the placeholder are both made before initScreen, because bindViews needs
        // them.
        copyOrderForEdit();
        placeholderBitmap = BitmapFactory.decodeResource(resources, R.mipmap.uploadimgicon);
        initScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing, but super still runs below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5000:
                    try {
                        File file = new File(ImagePicker.cameraFilePath);
                        rotation = ImagePicker.getPhotoRotation();
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        ImagePicker.startCrop(uri, this);
                    } catch (Exception ignored) { }
                    break;

                case 5001:
                    if (data != null) {
                        // Reset so that an earlier camera rotation isn't applied to an album
                        // image.
                        rotation = 0;
                        ImagePicker.startCrop(data.getData(), this);
                    }
                    break;

                case 5002:
                    // The slip the image goes to is taken from pickType, as set when its view was
                    // clicked.
                    Bitmap bitmap = ImagePicker.getCroppedBitmap(data);
                    if (bitmap != null) {
                        if (rotation != 0) {
                            bitmap = ImagePicker.rotateBitmap(bitmap, rotation);
                        }
                        switch (pickType) {
                            case 1:
                                loadPhoto = bitmap;
                                // A new photo is uploaded again, not the path of the earlier one.
                                order.loadBill = "";
                                loadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(loadPhoto, HDApplication.screenWidth / 8));
                                break;

                            case 11:
                                unloadPhoto = bitmap;
                                order.unloadBill = "";
                                unloadPhotoView.setImageBitmap(BitmapUtils.scaleBitmap(unloadPhoto, HDApplication.screenWidth / 8));
                                break;
                        }
                    }
                    // The camera file is deleted after every crop result that reports success,
                    // whether the image came from the camera or the album.
                    try {
                        File file = new File(ImagePicker.cameraFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ignored) { }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == loadPhotoView) {
            pickType = 1;
            // pickType is set before the popup, so the crop result goes to the clicked slip.
            showPhotoPopup();
        } else if (v == unloadPhotoView) {
            pickType = 11;
            showPhotoPopup();
        } else if (v == takePhotoView) {
            try {
                ImagePicker.openCamera(this);
            } catch (Exception e) {
                showToastMessage("请检查拍照权限是否打开");
            }
            // The popup is closed whether or not the camera opened.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } else if (v == albumView) {
            ImagePicker.openAlbum(this);
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } else if (v == submitButton) {
            validateAndSubmit();
        }
    }

    /**
     * Static with a weak reference; steps that arrive after the activity is collected are dropped,
     * and the chain ends there.
     */
    private static class ModifyHandler extends Handler {
        private WeakReference<RejectedOrderModifyActivity> activityRef;

        private ModifyHandler(RejectedOrderModifyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RejectedOrderModifyActivity activity = activityRef.get();
            switch (msg.what) {
                // Messages 1, 2 and 3 follow the successful replies to 51, 52 and 88.
                case 1:
                    if (activity != null) {
                        activity.fetchLoadPhoto();
                    }
                    break;

                case 2:
                    if (activity != null) {
                        activity.handlePhotoUploaded();
                    }
                    break;

                case 3:
                    if (activity != null) {
                        activity.onModifySuccess();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
