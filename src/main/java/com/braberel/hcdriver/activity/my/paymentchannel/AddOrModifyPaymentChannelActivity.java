/*
 * Adds a payment channel or edits one: the intent extra "type" is 1 for edit and 0 (the default)
 * for add. The spinner position plus two gives the account type. Type 4 needs bank and branch
 * names, while types 2 and 3 need a QR image from the camera, the album or a crop. Saving a QR
 * channel with a new image runs three requests in order: upload (51), fetch the stored path (52),
 * then save (76). An unchanged stored image goes straight to the save. Each successful reply is
 * relayed through editHandler, and the result returns through app.paymentChannel.
 */
package com.braberel.hcdriver.activity.my.paymentchannel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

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
import model.BankAccount;
import response.DetailWrapper;
import response.PhoneWrapper;
import response.TextWrapper;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AddOrModifyPaymentChannelActivity extends SuperActivity {

    private int channelType;
    private BankAccount channelInfo;
    /**
     * qrUrl is the server path of the image now held in qrBitmap. It is empty while that image has
     * not been uploaded, and that empty value is what makes validateAndSubmit upload first.
     */
    private String qrUrl = "";
    /**
     * Null until a stored image loads or the user picks one; while it is null, submitting a QR
     * type only shows the prompt toast.
     */
    private Bitmap qrBitmap;
    private Bitmap defaultQrBitmap;
    /**
     * These hold the parsed replies to requests 76, 51 and 52. onResponse writes them, and the
     * handler step that follows reads them.
     */
    private TextWrapper saveResult;
    private DetailWrapper uploadResult;
    private PhoneWrapper pathResult;
    private Spinner typeSpinner;
    private EditText accountNameEdit;
    private EditText accountNoEdit;
    private LinearLayout bankCardLayout;
    private EditText openBankEdit;
    private EditText openSubBankEdit;
    private LinearLayout qrCodeLayout;
    private ImageView qrCodeImage;
    private Button submitButton;
    /**
     * Created during field initialisation with the no-argument Handler constructor, so its
     * messages run on the thread that constructs the activity.
     */
    private EditHandler editHandler = new EditHandler(this);

    private void uploadQrCode(String fileType, Bitmap bitmap) {
        // Request 51 posts the bitmap's bytes to the upload url, with fileType and the driver's
        // token in the headers. Its reply carries the file token that requestFilePath uses.
        new HttpRequestThread((byte) 51, ApiConfig.uploadUrl, ApiRequests.buildHeaderMap(fileType, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(bitmap));
    }

    private void requestFilePath(String fileToken) {
        // Request 52 asks the API for the stored path of the uploaded file; a successful reply
        // reaches onFetchDone through message 2.
        new HttpRequestThread((byte) 52, ApiConfig.apiUrl, ApiRequests.buildFileReadRequest(app.driverInfo, fileToken), this);
    }

    /**
     * The second step of the upload chain, run from editHandler message 1 after a successful
     * upload reply.
     */
    private void onUploadDone() {
        requestFilePath(uploadResult.fileToken);
    }

    /**
     * saveResult.accountId holds the saved channel's id. The fields are copied into app.paymentChannel
     * so the list screen sees the result. In edit mode that object is the list element that was
     * tapped, so its row changes in place. A new channel keeps pendingAdd true, so the list
     * inserts it on resume.
     */
    private void onSaveSuccess() {
        showToastMessage("操作成功");
        channelInfo.accountId = saveResult.accountId;
        // A new channel starts from a new object, never from the last one the list held.
        if (app.paymentChannel == null || channelInfo.pendingAdd) {
            app.paymentChannel = new BankAccount();
        }
        app.paymentChannel.accountId = channelInfo.accountId;
        app.paymentChannel.accountType = channelInfo.accountType;
        app.paymentChannel.accountName = channelInfo.accountName;
        app.paymentChannel.bankNumber = channelInfo.bankNumber;
        app.paymentChannel.bankName = channelInfo.bankName;
        app.paymentChannel.branchName = channelInfo.branchName;
        app.paymentChannel.payQrCode = channelInfo.payQrCode;
        app.paymentChannel.pendingAdd = channelInfo.pendingAdd;
        finish();
    }

    /**
     * The stored path arrives in pathResult.path. It becomes qrUrl before the save request,
     * which is the third step.
     */
    private void onFetchDone() {
        qrUrl = pathResult.path;
        channelInfo.payQrCode = qrUrl;
        submitChannel();
    }

    private void bindViews() {
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        accountNameEdit = (EditText) findViewById(R.id.editTextAccountName);
        accountNoEdit = (EditText) findViewById(R.id.editTextAccountNo);
        bankCardLayout = (LinearLayout) findViewById(R.id.layoutBankCard);
        openBankEdit = (EditText) findViewById(R.id.editTextOpenBank);
        openSubBankEdit = (EditText) findViewById(R.id.editTextOpenZBank);
        qrCodeLayout = (LinearLayout) findViewById(R.id.layoutQrCode);
        qrCodeImage = (ImageView) findViewById(R.id.imageViewQrCode);
        qrCodeImage.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);
        // Fills the spinner from payTypeArray. The listener only switches which form section is
        // visible; it does not touch qrBitmap or qrUrl.
        setupSpinner(typeSpinner, resources.getStringArray(R.array.payTypeArray));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 2 is account type 4, the bank card form. Every other position shows the
                // QR section.
                if (position == 2) {
                    bankCardLayout.setVisibility(View.VISIBLE);
                    qrCodeLayout.setVisibility(View.GONE);
                    return;
                }
                bankCardLayout.setVisibility(View.GONE);
                qrCodeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Edit mode fills the form from app.paymentChannel, which must be set before this activity
        // starts. setSelection(type - 2) reverses the +2 mapping, so type 3 selects position 1.
        if (channelType == 1) {
            typeSpinner.setSelection(app.paymentChannel.accountType - 2);
            accountNameEdit.setText(app.paymentChannel.accountName);
            accountNoEdit.setText(app.paymentChannel.bankNumber);
            // Type 4 fills the bank fields and returns early, so qrUrl stays empty and no QR image
            // is loaded.
            if (app.paymentChannel.accountType == 4) {
                bankCardLayout.setVisibility(View.VISIBLE);
                qrCodeLayout.setVisibility(View.GONE);
                openBankEdit.setText(app.paymentChannel.bankName);
                openSubBankEdit.setText(app.paymentChannel.branchName);
                return;
            }
            bankCardLayout.setVisibility(View.GONE);
            qrCodeLayout.setVisibility(View.VISIBLE);
            // A stored QR path makes qrUrl non-empty, so an unchanged image is saved later without
            // uploading it again.
            qrUrl = app.paymentChannel.payQrCode;
            if (qrUrl.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", qrUrl);
                qrCodeImage.setTag(url);
                // A bitmap returned right away goes into qrBitmap at once. A null return leaves
                // qrBitmap null until the callback, and the default QR image is shown meanwhile.
                qrBitmap = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                        // Kept like a bitmap loaded at once, so submit sees the stored image.
                        qrBitmap = bitmap;
                        // The target width is screenWidth / 7 with integer division; for example,
                        // 1080 gives 154.
                        qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
                    }
                });
                Bitmap bitmap = qrBitmap;
                if (bitmap != null) {
                    qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7));
                } else {
                    qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(defaultQrBitmap, HDApplication.screenWidth / 7));
                }
            }
        }
    }

    private void initToolbar() {
        setupBackButton();
        // Type 0 sets the add title and type 1 the edit title; any other value leaves the title
        // unchanged.
        int i = channelType;
        if (i != 0) {
            if (i == 1) {
                setTitle("修改支付渠道");
                return;
            }
            return;
        }
        setTitle("新增支付渠道");
    }

    private void submitChannel() {
        // Request 76 sends channelInfo, either as built by validateAndSubmit or as completed with
        // payQrCode by onFetchDone. A successful reply reaches onSaveSuccess through message 0.
        new HttpRequestThread((byte) 76, ApiConfig.apiUrl, ApiRequests.buildBankAccountRequest(app.driverInfo, channelInfo), this);
    }

    private void validateAndSubmit() {
        // Positions 0, 1 and 2 map to account types 2, 3 and 4.
        int accountType = typeSpinner.getSelectedItemPosition() + 2;
        String accountName = accountNameEdit.getText().toString().trim();
        String accountNo = accountNoEdit.getText().toString().trim();
        // This default message is shown only when a QR type is chosen but qrBitmap is still null.
        // Every other path either replaces it or returns before the toast.
        String message = "请选择付款二维码图片";
        // The checks run in order (name, account number, then the fields for the type), so only
        // the first problem found is shown.
        if (accountName.length() == 0) {
            message = "请输入账户名称";
        } else if (accountNo.length() == 0) {
            message = "请输入账号";
        } else {
            // channelInfo is rebuilt on every submit, so fields from an earlier attempt never
            // carry over.
            channelInfo = new BankAccount();
            // Editing keeps the existing id; a new channel is marked for adding to the list
            if (channelType == 1) {
                channelInfo.accountId = app.paymentChannel.accountId;
            } else {
                channelInfo.pendingAdd = true;
            }
            channelInfo.accountType = accountType;
            channelInfo.accountName = accountName;
            channelInfo.bankNumber = accountNo;
            // Types other than 2, 3 and 4 return with no request and no message.
            if (accountType != 2 && accountType != 3) {
                if (accountType == 4) {
                    String openBank = openBankEdit.getText().toString().trim();
                    String openSubBank = openSubBankEdit.getText().toString().trim();
                    if (openBank.length() == 0) {
                        message = "请输入开户银行";
                    } else if (openSubBank.length() == 0) {
                        message = "请输入开户支行";
                    } else {
                        channelInfo.bankName = openBank;
                        channelInfo.branchName = openSubBank;
                        submitChannel();
                        return;
                    }
                } else {
                    return;
                }
            } else if (qrBitmap != null) {
                if (qrUrl.length() == 0) {
                    uploadQrCode("CXWL_SJTX_PIC", qrBitmap);
                    return;
                }
                channelInfo.payQrCode = qrUrl;
                submitChannel();
                return;
            }
        }
        showToastMessage(message);
    }

    @Override
    public void onResponse(byte requestType, String response) {
        super.onResponse(requestType, response);
        // Requests 51 and 52 share the tail below: a failed reply sets pendingMessage and then
        // sends message 100. A parse exception in any of the three branches sends 101 instead.
        if (requestType != 51) {
            if (requestType != 52) {
                if (requestType == 76) {
                    try {
                        saveResult = ResponseParser.parseAccountId(response);
                        if (saveResult.success) {
                            // Success is passed to editHandler, so onSaveSuccess runs on the
                            // handler's thread, not inside this callback.
                            editHandler.sendEmptyMessage(0);
                            return;
                        }
                        pendingMessage = saveResult.message;
                        handler.sendEmptyMessage(100);
                        // Code GB2006 also sends message 200, after the failure message.
                        if ("GB2006".equals(saveResult.code)) {
                            handler.sendEmptyMessage(200);
                        }
                        return;
                    } catch (Exception e) {
                        handler.sendEmptyMessage(101);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                try {
                    pathResult = ResponseParser.parsePath(response);
                    if (pathResult.success) {
                        editHandler.sendEmptyMessage(2);
                        return;
                    }
                    pendingMessage = pathResult.message;
                } catch (Exception e) {
                    handler.sendEmptyMessage(101);
                    return;
                }
            }
        } else {
            try {
                // A successful upload reply carries the fileToken that onUploadDone passes to
                // request 52.
                uploadResult = ResponseParser.parseFileToken(response);
                if (uploadResult.success) {
                    editHandler.sendEmptyMessage(1);
                    return;
                }
                pendingMessage = uploadResult.message;
            } catch (Exception e) {
                handler.sendEmptyMessage(101);
                return;
            }
        }
        try {
            handler.sendEmptyMessage(100);
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
        }
    }

    protected void initScreen() {
        initToolbar();
        bindViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK changes the image, so a cancelled pick leaves qrBitmap and qrUrl as
        // they were.
        if (resultCode == RESULT_OK) {
            // Request 5000 reads the camera file, 5001 reads a content uri from the album intent,
            // and 5002 reads a cropped bitmap. Each clears qrUrl once it takes a new image, so
            // submit uploads that image.
            if (requestCode != 5000) {
                if (requestCode != 5001) {
                    // This branch takes the bitmap from the intent and, like a new pick, clears
                    // qrUrl so that submit uploads it. A null bitmap keeps the previous one and
                    // asks the user to check permissions.
                    if (requestCode == 5002) {
                        Bitmap bitmapFromIntent = ImagePicker.getCroppedBitmap(intent);
                        if (bitmapFromIntent != null) {
                            qrBitmap = bitmapFromIntent;
                            qrUrl = "";
                            qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(qrBitmap, HDApplication.screenWidth / 7));
                        } else {
                            showToastMessage("请检查app权限设置");
                        }
                        try {
                            // The file at ImagePicker.cameraFilePath is removed after use, and a failed
                            // delete is ignored.
                            File file = new File(ImagePicker.cameraFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else if (intent != null) {
                    try {
                        // The album image is read through the content resolver from the intent's
                        // data uri. Any exception here is swallowed and shows no message.
                        InputStream in = getContentResolver().openInputStream(intent.getData());
                        qrBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        qrUrl = "";
                        qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(qrBitmap, HDApplication.screenWidth / 7));
                        // The camera file is removed here too, when it exists.
                        File file = new File(ImagePicker.cameraFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                try {
                    File file = new File(ImagePicker.cameraFilePath);
                    // decodeFile reads the whole photo. A non-zero rotation from getPhotoRotation
                    // is applied to qrBitmap before it is shown or uploaded.
                    qrBitmap = BitmapFactory.decodeFile(ImagePicker.cameraFilePath);
                    qrUrl = "";
                    int rotationDegree = ImagePicker.getPhotoRotation();
                    if (rotationDegree != 0) {
                        qrBitmap = ImagePicker.rotateBitmap(qrBitmap, rotationDegree);
                    }
                    qrCodeImage.setImageBitmap(BitmapUtils.scaleBitmap(qrBitmap, HDApplication.screenWidth / 7));
                    // The camera file is deleted only after it has been decoded and shown.
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == qrCodeImage) {
            hideKeyboard();
            showPhotoPopup();
            return;
        }
        if (view == submitButton) {
            validateAndSubmit();
            return;
        }
        if (view == takePhotoView) {
            // On API 23 and above, if the storage permission is not granted (0 is
            // PERMISSION_GRANTED), it is requested and the method returns with the popup still
            // open.
            if (!(Build.VERSION.SDK_INT < 23 || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0)) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                return;
            }
            try {
                // A camera failure is only reported as a toast; the popup is still dismissed
                // below.
                ImagePicker.openCamera(this);
            } catch (Exception e) {
                showToastMessage("请检查拍照权限是否打开");
            }
            if (popupWindow == null) {
                return;
            }
        } else if (view == albumView) {
            if (!(Build.VERSION.SDK_INT < 23 || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0)) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                return;
            } else {
                ImagePicker.openAlbum(this);
                if (popupWindow == null) {
                    return;
                }
            }
        } else {
            return;
        }
        // Reached only after openCamera or openAlbum has been tried, so the popup closes once a
        // source is chosen.
        popupWindow.dismiss();
        popupWindow = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_modify_payment_channel);
        // A missing "type" extra gives 0, which is add mode.
        channelType = getIntent().getIntExtra("type", 0);
        // Decoded before initScreen because bindViews shows it while a stored QR image is not yet
        // loaded.
        defaultQrBitmap = BitmapFactory.decodeResource(resources, R.mipmap.qrcodeimg);
        initScreen();
    }

    /**
     * Relays each successful reply to its step. Message 0 finishes with onSaveSuccess, 1 fetches
     * the path after an upload, and 2 saves after the path arrives. The weak reference lets a
     * finished activity be collected, after which messages are dropped.
     */
    private static class EditHandler extends Handler {
        private WeakReference<AddOrModifyPaymentChannelActivity> activityRef;

        private EditHandler(AddOrModifyPaymentChannelActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            AddOrModifyPaymentChannelActivity activity = activityRef.get();
            int i = message.what;
            if (i != 0) {
                if (i != 1) {
                    if (i == 2 && activity != null) {
                        activity.onFetchDone();
                    }
                } else if (activity != null) {
                    activity.onUploadDone();
                }
            } else if (activity != null) {
                activity.onSaveSuccess();
            }
            super.handleMessage(message);
        }
    }
}
