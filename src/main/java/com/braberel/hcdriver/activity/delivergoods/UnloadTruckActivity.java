/*
 * Records a truck's unloading. The driver types the unloaded tons, which updates a preview of
 * freight, loss deduction and net freight, and attaches a photo of the unloading slip taken by
 * camera or picked from the album, then cropped and rotated. Submitting runs three requests in a
 * fixed chain: the photo upload (type 51) returns a file token, a file-read request (type 52)
 * turns that token into a path, and the unload request (type 36) sends the amount with that path.
 * onResponse parses each reply and stores it in a field, then an UnloadHandler message (1, 2 or 3)
 * starts the next step. Success shows a toast and closes the screen.
 */
package com.braberel.hcdriver.activity.delivergoods;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;

import app.net.http.HttpRequestThread;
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
import java.text.DecimalFormat;

/** 卸车页面 */
public class UnloadTruckActivity extends SuperActivity implements TextWatcher {

    /**
     * pathResult, uploadResult and submitResult are set in onResponse before the matching
     * unloadHandler message is sent, and the step that message triggers reads them.
     */
    private PhoneWrapper pathResult;
    private DetailWrapper uploadResult;
    private ApiResponse submitResult;

    private TextView truckNumView;// 装车量
    private EditText numEditText;// 数量
    private ImageView poundListImage;// 卸车单据
    /**
     * Full-size cropped and rotated photo from the crop result; it stays null until one is chosen,
     * which blocks submission.
     */
    private Bitmap photoBitmap;

    // 运费相关内容
    private TextView freightView0, freightView1;// 运费
    private TextView deficitView0, deficitView1;// 亏吨游费
    private TextView actualFreightView0, actualFreightView1;// 实际运费

    private Button submitButton;// 提交按钮

    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    /**
     * Holds the last figure computed by showFreight; it is truncated to two decimals partway
     * through.
     */
    private double freightTotal;// 运费总额
    /**
     * Degrees recorded when the camera returns and applied to the crop result; album picks reset
     * it to 0.
     */
    private int photoRotation = 0; // 图片旋转角度
    /**
     * Set by validateAndSubmit and read later by submitUnloadAmount. This is the raw entry; only
     * the freight preview caps it at the loaded tons.
     */
    private double unloadAmount;// 卸车量

    /**
     * Created with the activity and holding it only weakly; see UnloadHandler.
     */
    private UnloadHandler unloadHandler = new UnloadHandler(this);

    // 根据卸车量计算运费
    private void showFreight(String num) {
        // Every value starts at 0, so a failed parse leaves the guard below false.
        double price = 0, load = 0, amount = 0, rate0 = 0, rate1 = 0;

        // The parses run in order and stop at the first failure, so an entry such as "." leaves
        // amount and rate0 at 0; the guard then skips the update and the previous preview stays on
        // screen.
        try {
            price = Double.parseDouble(app.trade.tranPrice);
            load = Double.parseDouble(app.trade.loadNum);
            amount = Double.parseDouble(num);
            // Entries above the loaded tons are priced as the loaded tons, so the previewed
            // freight never exceeds price * load.
            if (amount > load) {
                amount = load;
            }
            rate0 = Double.parseDouble(app.trade.goods.price);
            rate1 = Double.parseDouble(app.trade.allowLoss);
        } catch (Exception ex) {
        }

        // The preview is shown only with a positive load, amount and goods price. Example: price
        // 50, load 30, amount 29.5, allowLoss 0.5 and goods price 200 give freight 29.5*50 =
        // 1475.00, allowance 30*0.5*0.01 = 0.15, deficit 30-29.5-0.15 = 0.35, deduction 200*0.35 =
        // 70.00 and net 1475.00-70.00 = 1405.00.
        if (load > 0 && amount > 0 && rate0 > 0) {
            // The doubles are printed by string concatenation, so this reads like "29.5*50.0=".
            freightView0.setText(amount + "*" + price + "=");
            freightTotal = amount * price;
            freightView1.setText(priceFormat.format(freightTotal) + "元");

            // 亏吨游费
            double deficit = load - amount - load * rate1 * 0.01;
            // (int)(x * 100) / 100.0 truncates toward zero to two decimals, so 1.239 becomes 1.23;
            // the tiny margin keeps binary error (0.29 * 100 is 28.999…) from losing a cent. The
            // clamp comes after, so unloading within the allowance gives 0 rather than a negative.
            deficit = (int) (deficit * 100 + 1e-6) / 100.0;
            if (deficit < 0) deficit = 0;
            // The deduction is goods.price per ton short, truncated to cents the same way.
            double deductFreight = (int) (rate0 * deficit * 100 + 1e-6) / 100.0;
            deficitView0.setText(priceFormat.format(rate0) + "*" + priceFormat.format(deficit) + "=");// 亏吨费0
            deficitView1.setText(priceFormat.format(deductFreight) + "元");// 亏吨费1

            // 实际运费
            freightTotal = (int) (freightTotal * 100 + 1e-6) / 100.0;
            double deductExpense = (int) (deductFreight * 100 + 1e-6) / 100.0;
            // Net freight is the truncated gross minus the deduction; with the deficit clamped at
            // 0 it never exceeds the gross.
            double actualFreight = freightTotal - deductExpense;
            actualFreightView0.setText(priceFormat.format(freightTotal) + "-" + priceFormat.format(deductExpense) + "=");// 实际运费
            actualFreightView1.setText(priceFormat.format(actualFreight) + "元");// 实际运费
        }
    }

    private void requestFilePath(String fileToken) {
        // Type 52 asks the server to resolve the upload's file token; the reply is handled in
        // onResponse case 52.
        new HttpRequestThread((byte) 52, ApiConfig.apiUrl, ApiRequests.buildFileReadRequest(app.driverInfo, fileToken), this);
    }

    /**
     * uploadResult.fileToken must already be set by the type-51 response before message 1 arrives.
     */
    private void fetchOrderAfterUpload() {
        requestFilePath(uploadResult.fileToken);
    }

    // 提交卸车量
    private void uploadUnloadAmount(Double amount, String path) {
        // Type 36 sends the trade, the unload amount and the resolved path; its reply is
        // onResponse case 36.
        new HttpRequestThread((byte) 36, ApiConfig.apiUrl, ApiRequests.buildUnloadRequest(app.driverInfo, app.trade, amount.doubleValue(), path), this);
    }

    /**
     * pathResult.path from the type-52 response is sent as the file path.
     */
    private void submitUnloadAmount() {
        uploadUnloadAmount(Double.valueOf(unloadAmount), pathResult.path);
    }

    // 上传图片
    private void uploadPhoto(String tag, Bitmap bitmap) {
        // Type 51 posts the bitmap's bytes to the upload URL with a header map built from the tag
        // and the driver's token; the reply carries the file token used by the next step.
        new HttpRequestThread((byte) 51, ApiConfig.uploadUrl, ApiRequests.buildHeaderMap(tag, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(bitmap));
    }

    private void initViews() {
        truckNumView = findViewById(R.id.textViewLoadTruckNum);// 装车量
        numEditText = findViewById(R.id.editTextNum);// 数量
        // Each edit reaches afterTextChanged, which refreshes the freight preview.
        numEditText.addTextChangedListener(this);

        poundListImage = findViewById(R.id.imageViewPoundList);// 卸车单据
        // Clicks on the slip image, like those on the submit button below, are handled in onClick.
        poundListImage.setOnClickListener(this);

        freightView0 = findViewById(R.id.textViewFreight0);// 运费
        freightView1 = findViewById(R.id.textViewFreight1);// 运费
        deficitView0 = findViewById(R.id.textViewDeficit0);// 亏吨游费
        deficitView1 = findViewById(R.id.textViewDeficit1);// 亏吨游费
        actualFreightView0 = findViewById(R.id.textViewActualFreight0);// 实际运费
        actualFreightView1 = findViewById(R.id.textViewActualFreight1);// 实际运费

        submitButton = findViewById(R.id.buttonSubmit);// 提交
        submitButton.setOnClickListener(this);

        // 装车量
        truckNumView.setText(app.trade.loadNum);
    }

    private void initTitle() {
        setupBackButton();
        setTitle(resources.getString(R.string.unloadTruck));
    }

    /**
     * Checks in order that the entry is non-empty, parses as a number and is greater than 0, then
     * that a photo exists; the first failure shows a toast and stops. unloadAmount is assigned
     * before the >0 check, so a rejected entry still overwrites it. Passing starts only the photo
     * upload; submitUnloadAmount sends the amount later.
     */
    private void validateAndSubmit() {
        String amountText = numEditText.getText().toString().trim();// 卸车量
        if (amountText.length() == 0) {
            showToastMessage("请输入卸车量");// 请输入卸车量
            return;
        } else {
            try {
                unloadAmount = Double.parseDouble(amountText);
                if (unloadAmount <= 0) {
                    showToastMessage("卸车量必须大于0");// 卸车量必须大于0
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showToastMessage("卸车量非法");// 卸车量非法
                return;
            }
        }
        if (photoBitmap == null) {
            showToastMessage("请拍摄卸车单据图片");// 请拍摄卸车单据图片
            return;
        }
        // Step one of the chain; steps two and three are started from onResponse.
        uploadPhoto("CXWL_XCDJ_FILE", photoBitmap);
    }

    // 提交成功
    private void onSubmitSuccess() {
        showToastMessage("卸车成功");// 卸车成功
        // finish closes the screen once the server accepts the unload.
        finish();
    }

    @Override
    public void onResponse(byte requestType, String responseText) {
        // super runs first so the base class sees every reply; the switch then only starts the
        // next chain step. A failed reply puts the server message in pendingMessage and sends 100
        // on the inherited handler, and a parse error sends 101.
        super.onResponse(requestType, responseText);
        switch (requestType) {
            case 36:
                try {
                    submitResult = ResponseParser.parseBaseResult(responseText);
                    if (submitResult.success) {
                        unloadHandler.sendEmptyMessage(3);
                    } else {
                        pendingMessage = submitResult.message;
                        handler.sendEmptyMessage(100);

                        // Only the unload reply checks the GB2006 code, sending 200 in addition to
                        // the 100 message.
                        if ("GB2006".equals(submitResult.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                } catch (Exception ex) {
                    handler.sendEmptyMessage(101);
                }
                break;

            case 51:
                try {
                    uploadResult = ResponseParser.parseFileToken(responseText);
                    if (uploadResult.success) {
                        unloadHandler.sendEmptyMessage(1);
                    } else {
                        pendingMessage = uploadResult.message;
                        handler.sendEmptyMessage(100);
                    }
                } catch (Exception ex) {
                    handler.sendEmptyMessage(101);
                }
                break;

            case 52:
                try {
                    pathResult = ResponseParser.parsePath(responseText);
                    if (pathResult.success) {
                        unloadHandler.sendEmptyMessage(2);
                    } else {
                        pendingMessage = pathResult.message;
                        handler.sendEmptyMessage(100);
                    }
                } catch (Exception ex) {
                    handler.sendEmptyMessage(101);
                }
                break;
        }
    }

    protected void initScreen() {
        initTitle();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; super runs in every case.
        if (resultCode == Activity.RESULT_OK) {
            File file = null;
            switch (requestCode) {
                case 5000:// 拍照
                    // Any failure in this block is swallowed, so no crop starts and no photo is
                    // set.
                    try {
                        // The camera wrote its photo to ImagePicker.cameraFilePath; the rotation
                        // is read now and applied after cropping.
                        file = new File(ImagePicker.cameraFilePath);
                        photoRotation = ImagePicker.getPhotoRotation();
                        Uri fileUri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }
                        ImagePicker.startCrop(fileUri, UnloadTruckActivity.this, true);
                    } catch (Exception ex) {
                    }
                    break;

                case 5001:// 相册
                    if (data != null) {
                        // Album pictures get no rotation correction.
                        photoRotation = 0;
                        ImagePicker.startCrop(data.getData(), UnloadTruckActivity.this, true);
                    }
                    break;

                case 5002:// 裁剪结果
                    Bitmap bitmap = ImagePicker.getCroppedBitmap(data);
                    if (bitmap != null) {
                        // Rotation is applied after cropping, using the angle saved when the
                        // camera returned.
                        if (photoRotation != 0) {
                            bitmap = ImagePicker.rotateBitmap(bitmap, photoRotation);
                        }
                        photoBitmap = bitmap;
                        // The image view gets a copy scaled with an eighth of the screen width,
                        // while photoBitmap keeps the full image for upload.
                        poundListImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                    }
                    try {
                        // The camera's file is deleted after every crop, including crops of album
                        // picks where it may not exist, hence the exists check.
                        file = new File(ImagePicker.cameraFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ex) {
                    }
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Empty text leaves the preview as it was; any other text, valid or not, goes to
        // showFreight.
        String amount = text.toString();
        if (amount.length() > 0) {
            showFreight(amount);
        }
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first, for the views the base class handles.
        super.onClick(view);

        if (view == poundListImage) {
            showPhotoPopup();
            hideKeyboard();
        } else if (view == takePhotoView) {
            try {
                // If opening the camera throws, a toast asks for the permission; on Android M and
                // later, camera and storage permissions are then requested separately with codes
                // 1020 and 1021.
                ImagePicker.openCamera(this);
            } catch (Exception e) {
                showToastMessage("请打开拍照权限");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1020);
                    }
                    permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1021);
                    }
                }
            }
            // The photo popup is closed and dropped after either choice.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unload_truck);
        initScreen();
    }

    /**
     * Static and holding the activity through a WeakReference, so queued messages don't keep a
     * closed screen alive; a message that arrives after the activity is gone is dropped. Messages
     * 1, 2 and 3 start the file-path request, the unload request and the success step.
     */
    private static class UnloadHandler extends Handler {
        private WeakReference<UnloadTruckActivity> activityRef;

        private UnloadHandler(UnloadTruckActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UnloadTruckActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:// 图片上传成功
                        activity.fetchOrderAfterUpload();
                        break;

                    case 2:// 提交卸车量
                        activity.submitUnloadAmount();
                        break;

                    case 3:// 卸车成功
                        activity.onSubmitSuccess();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
