/*
 * Runs a driver's real-name verification screen. It pre-fills the form from app.driverInfo, lets
 * the user fill five photo slots through camera or album plus crop, and checks the form. It then
 * uploads the photos one by one and submits them with the text fields. Each photo takes an upload
 * (request 51) and a path lookup (request 52), and the returned path goes into authRequest.
 * Request 5 is sent after the licence. Replies reach onResponse, which posts codes to
 * ResultHandler. The handler calls the next step, so the chain moves forward one message at a
 * time. uploadStep tracks the chain and photoTarget tracks which slot a picked photo fills.
 */
package com.braberel.hcdriver.activity.my;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import model.DriverInfo;
import response.ApiResponse;
import response.DetailWrapper;
import response.PairListWrapper;
import response.PhoneWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoView;

public class RealNameAuthActivity extends SuperActivity {
    private TextView driverTypeView;
    private TextView statusView;
    private ImageView headerImage;
    private EditText nameEdit;
    private RadioGroup sexGroup;
    private EditText idNoEdit;
    private ImageView idFrontImage;
    private TextView idFrontDemo;
    private ImageView idBackImage;
    private TextView idBackDemo;
    private EditText qcNumEdit;
    private ImageView qualificationImage;
    private TextView qualificationDemo;
    private ImageView licenceImage;
    private TextView licenceDemo;
    private RadioGroup companyGroup;
    private RadioButton joinCompanyYes;
    private RadioButton joinCompanyNo;
    private LinearLayout companyLayout;
    private Spinner companySpinner;
    private Button submitButton;
    /**
     * Always 0 or 1. The sex group's listener keeps it in step with the checked button, and that
     * includes programmatic setChecked calls during pre-fill. submitForm sends it as a string.
     */
    private int sex = 0;

    /**
     * Full-size bitmap for each of the five slots. It comes from a server pre-fill or from a crop
     * result, and the image views only show scaled copies. Null means the slot is empty.
     * submitForm requires every slot except the qualification photo.
     */
    private Bitmap headerBitmap;
    private Bitmap idFrontBitmap;
    private Bitmap idBackBitmap;
    private Bitmap qualificationBitmap;
    private Bitmap licenceBitmap;

    /**
     * Latest reply to request 52. storeUploadedKeyAndAdvance copies its path into the authRequest
     * field for the current uploadStep.
     */
    private PhoneWrapper pathResponse;
    private ApiResponse authResponse;

    /**
     * Position in the upload chain: 0 header, 1 ID front, 2 ID back, 3 qualification, 4 licence.
     * submitForm resets it to 0. storeUploadedKeyAndAdvance moves it forward, and so does the skip
     * in uploadNextPhoto.
     */
    private int uploadStep;
    /**
     * Slot the user is filling, numbered like uploadStep. onClick sets it before the picker opens,
     * and the crop result (5002) reads it. It has to stay unchanged between those two events.
     */
    private int photoTarget;
    /**
     * Full-screen preview popup, or null while none is shown.
     */
    private PopupWindow photoPopup;
    private PairListWrapper companyListResponse;
    /**
     * Latest reply to request 51. Its fileToken is the input of the request 52 that follows.
     */
    private DetailWrapper uploadResponse;
    /**
     * Created fresh on every submit that passes the checks. The chain writes one path field per
     * uploaded photo into it, and request 5 sends the finished object.
     */
    private DriverInfo authRequest;

    /**
     * Rotation of the last camera shot. Album picks set it to 0. It is applied to the crop result
     * in onActivityResult.
     */
    private int rotateDegree = 0;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * activity. handleMessage therefore runs on that thread, and UI work from network callbacks
     * goes through here.
     */
    private ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Sends the bitmap's bytes as request 51. The headers carry the field code and the driver's
     * token. The reply comes back to onResponse under id 51.
     */
    private void uploadImage(String fieldCode, Bitmap bitmap) {
        new HttpRequestThread((byte) 51,
                ApiConfig.uploadUrl,
                ApiRequests.buildHeaderMap(fieldCode, app.driverInfo.token),
                this, true, BitmapUtils.bitmapToBytes(bitmap));
    }

    /**
     * Request 52 asks for the stored path of an uploaded file. onResponse parses the reply with
     * parsePath.
     */
    private void requestFilePath(String path) {
        new HttpRequestThread((byte) 52, ApiConfig.apiUrl,
                ApiRequests.buildFileReadRequest(app.driverInfo, path), this
        );
    }

    /**
     * Joins the two halves of each photo step. It runs on message 1, after a successful upload,
     * and turns the fileToken from that upload into a path lookup.
     */
    private void requestAuthInfo() {
        requestFilePath(uploadResponse.fileToken);
    }

    // Uploads the photos one after another; uploadStep tells which one is next.
    private void uploadNextPhoto() {
        // This default serves steps 0 to 2, so the header and both ID sides go up under the same
        // code. initViews uses the same code to build their download URLs.
        String fieldCode = "CXWL_SJTX_PIC";
        Bitmap bitmap = null;
        switch (uploadStep) {
            case 0:
                bitmap = headerBitmap;
                break;
            case 1:
                bitmap = idFrontBitmap;
                break;
            case 2:
                bitmap = idBackBitmap;
                break;
            case 3:
                bitmap = qualificationBitmap;
                // The qualification photo is optional, so skip to the licence.
                if (bitmap == null) {
                    uploadStep = 4;
                    uploadNextPhoto();
                    return;
                }
                fieldCode = "CXWL_CZZGZ_PIC";
                break;
            case 4:
                bitmap = licenceBitmap;
                fieldCode = "CXWL_JSZ_PIC";
                break;
            default:
                // A step past 4 sends nothing, so the chain ends there without submitting.
                return;
        }

        // The bitmap is non-null here for steps 0, 1, 2 and 4, because submitForm checked those
        // slots before it started the chain. An empty step 3 is handled above.
        uploadImage(fieldCode, bitmap);
    }

    /**
     * Runs on message 2, after a successful path lookup. It stores the path for the current step,
     * moves to the next step and starts that upload. Step 4 ends the chain with request 5 instead.
     * Trace without a qualification photo: steps 0, 1 and 2 store their paths and the step becomes
     * 3. uploadNextPhoto finds no bitmap and jumps to 4, the licence path is stored, and
     * submitAuth runs. qualificationPhoto is left unset in that case.
     */
    private void storeUploadedKeyAndAdvance() {
        switch (uploadStep) {
            case 0:
                authRequest.photo = pathResponse.path;
                uploadStep = 1;
                break;
            case 1:
                authRequest.idCardPhoto = pathResponse.path;
                uploadStep = 2;
                break;
            case 2:
                authRequest.idCardPhoto2 = pathResponse.path;
                uploadStep = 3;
                break;
            case 3:
                // Reached only when a qualification photo was uploaded. Without one, the skip goes
                // straight from 2 to 4.
                authRequest.qualificationPhoto = pathResponse.path;
                uploadStep = 4;
                break;
            case 4:
                authRequest.drvPhoto = pathResponse.path;
                submitAuth();
                return;
            default:
                return;
        }
        uploadNextPhoto();
    }

    /**
     * Binds the views and pre-fills them from app.driverInfo. A non-empty driverType selects
     * the branch keyed on authStatus. Otherwise checkStatus decides, and only its values 1 and 3
     * pre-fill anything.
     */
    private void initViews() {
        driverTypeView = findViewById(R.id.textViewDriverType);
        statusView = findViewById(R.id.textViewStatus);
        headerImage = findViewById(R.id.imageViewHeader);
        // Every image view and demo label uses the activity as its click listener, and onClick
        // tells them apart by object identity.
        headerImage.setOnClickListener(this);
        nameEdit = findViewById(R.id.editTextName);
        sexGroup = findViewById(R.id.radioGroupSex);
        // setChecked from code fires this listener too, so pre-filling gender 1 also sets sex to
        // 1.
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonSex0:
                        sex = 0;
                        break;
                    case R.id.radioButtonSex1:
                        sex = 1;
                        break;
                }
            }
        });

        idNoEdit = findViewById(R.id.editTextIdNo);
        idFrontImage = findViewById(R.id.imageViewIdCardPhoto);
        idFrontImage.setOnClickListener(this);
        idFrontDemo = findViewById(R.id.textViewIdCardPhotoDemo);
        idFrontDemo.setOnClickListener(this);
        idBackImage = findViewById(R.id.imageViewIdCardPhoto2);
        idBackImage.setOnClickListener(this);
        idBackDemo = findViewById(R.id.textViewIdCardPhoto2Demo);
        idBackDemo.setOnClickListener(this);
        qcNumEdit = findViewById(R.id.editTextQuacerNum);
        qualificationImage = findViewById(R.id.imageViewQc);
        qualificationImage.setOnClickListener(this);
        qualificationDemo = findViewById(R.id.textViewQuacerDemo);
        qualificationDemo.setOnClickListener(this);
        licenceImage = findViewById(R.id.imageViewDriverLicence);
        licenceImage.setOnClickListener(this);
        licenceDemo = findViewById(R.id.textViewDriverLicenceDemo);
        licenceDemo.setOnClickListener(this);
        companyGroup = findViewById(R.id.radioGroupJoinCompany);
        joinCompanyYes = findViewById(R.id.radioButtonJoinCompany0);
        joinCompanyNo = findViewById(R.id.radioButtonJoinCompany1);
        companyLayout = findViewById(R.id.layoutCompany);
        companySpinner = findViewById(R.id.spinnerCompany);
        // Shows the company picker only while "yes" is checked. The setChecked call in the company
        // branch below fires this listener, so the listener must be set first.
        companyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonJoinCompany0:
                        companyLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radioButtonJoinCompany1:
                        companyLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });

        submitButton = findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);

        // The company branch runs when companyId is non-empty. It pre-fills every field whatever
        // the status. Statuses 1 and 2 lock only the join-company choice; the other fields stay
        // editable and the submit button stays visible.
        if (app.driverInfo.companyId.length() > 0) {
            driverTypeView.setText("自有司机");
            // Fires the listener set above, which makes companyLayout visible.
            joinCompanyYes.setChecked(true);
            // 0: not verified, 1: pending review, 2: verified, 3: rejected
            switch (app.driverInfo.companyDriverStatus) {
                case 1:
                    statusView.setText("待审核");
                    joinCompanyYes.setEnabled(false);
                    joinCompanyNo.setEnabled(false);
                    break;
                case 3:
                    statusView.setText("已驳回");
                    break;
                case 2:
                    statusView.setText("已认证");
                    joinCompanyYes.setEnabled(false);
                    joinCompanyNo.setEnabled(false);
                    break;
                case 0:
                    statusView.setText("未认证");
                    break;
            }
            // Each pre-fill works the same way. bitmapLoader.load returns a bitmap at once when it
            // has one; otherwise it returns null and the callback delivers the bitmap later. Both
            // paths store the full bitmap in the slot field, so submitForm counts the slot as
            // filled. Both show a copy scaled to one eighth of the screen width, for example 1080
            // / 8 = 135. Only the header is also rounded.
            if (app.driverInfo.photo.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.photo);
                headerImage.setTag(url);
                Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        headerBitmap = bitmap;
                        headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8)));
                    }
                });
                if (cache != null) {
                    headerBitmap = cache;
                    headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8)));
                }
            }

            nameEdit.setText(app.driverInfo.nickname);
            // Only gender 1 is applied. Any other value leaves the button the layout checks by
            // default.
            if (app.driverInfo.gender == 1) {
                ((RadioButton) findViewById(R.id.radioButtonSex1)).setChecked(true);
            }
            idNoEdit.setText(app.driverInfo.idCardNo);

            if (app.driverInfo.idCardPhoto.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto);
                idFrontImage.setTag(url);
                Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        idFrontBitmap = bitmap;
                        idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                    }
                });
                if (cache != null) {
                    idFrontBitmap = cache;
                    idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                }
            }

            if (app.driverInfo.idCardPhoto2.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto2);
                idBackImage.setTag(url);
                Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        idBackBitmap = bitmap;
                        idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                    }
                });
                if (cache != null) {
                    idBackBitmap = cache;
                    idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                }
            }

            qcNumEdit.setText(app.driverInfo.qualificationNum);
            if (app.driverInfo.qualificationPhoto.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_CZZGZ_PIC", app.driverInfo.qualificationPhoto);
                qualificationImage.setTag(url);
                Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        qualificationBitmap = bitmap;
                        qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                    }
                });
                if (cache != null) {
                    qualificationBitmap = cache;
                    qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                }
            }

            if (app.driverInfo.drvPhoto.length() > 0) {
                String url = CommonUtils.buildUrl("CXWL_JSZ_PIC", app.driverInfo.drvPhoto);
                licenceImage.setTag(url);
                Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String url) {
                        licenceBitmap = bitmap;
                        licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                    }
                });
                if (cache != null) {
                    licenceBitmap = cache;
                    licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                }
            }
        } else {
            // 1: pending review, 3: rejected
            switch (app.driverInfo.individualDriverStatus) {
                // Pending review: every field is pre-filled, then the text fields, sex buttons and
                // join choice are locked and the submit button is hidden. Taps on filled photos
                // then only open previews (see onClick). Statuses other than 1 and 3 leave the
                // status text and all fields as the layout gives them.
                case 1: {
                    statusView.setText("待审核");

                    if (app.driverInfo.photo.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.photo);
                        headerImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                headerBitmap = bitmap;
                                headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8)));
                            }
                        });
                        if (cache != null) {
                            headerBitmap = cache;
                            headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8)));
                        }
                    }

                    nameEdit.setText(app.driverInfo.nickname);
                    nameEdit.setEnabled(false);
                    ((RadioButton) findViewById(R.id.radioButtonSex0)).setEnabled(false);
                    RadioButton radioButtonSex = (RadioButton) findViewById(R.id.radioButtonSex1);
                    radioButtonSex.setEnabled(false);
                    if (app.driverInfo.gender == 1) {
                        radioButtonSex.setChecked(true);
                    }
                    idNoEdit.setText(app.driverInfo.idCardNo);

                    if (app.driverInfo.idCardPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto);
                        idFrontImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                idFrontBitmap = bitmap;
                                idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            idFrontBitmap = cache;
                            idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    if (app.driverInfo.idCardPhoto2.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto2);
                        idBackImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                idBackBitmap = bitmap;
                                idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            idBackBitmap = cache;
                            idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }
                    idNoEdit.setEnabled(false);

                    qcNumEdit.setText(app.driverInfo.qualificationNum);
                    qcNumEdit.setEnabled(false);

                    if (app.driverInfo.qualificationPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_CZZGZ_PIC", app.driverInfo.qualificationPhoto);
                        qualificationImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                qualificationBitmap = bitmap;
                                qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            qualificationBitmap = cache;
                            qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    if (app.driverInfo.drvPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_JSZ_PIC", app.driverInfo.drvPhoto);
                        licenceImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                licenceBitmap = bitmap;
                                licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            licenceBitmap = cache;
                            licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    joinCompanyYes.setEnabled(false);
                    joinCompanyNo.setEnabled(false);
                    // With the button gone, submitForm cannot be reached for this status.
                    submitButton.setVisibility(View.GONE);
                    break;
                }
                // Rejected: the same pre-fill, but nothing is locked. The driver can correct
                // fields and photos and submit again.
                case 3: {
                    statusView.setText("已驳回");

                    if (app.driverInfo.photo.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.photo);
                        headerImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                headerBitmap = bitmap;
                                headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8)));
                            }
                        });
                        if (cache != null) {
                            headerBitmap = cache;
                            headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8)));
                        }
                    }

                    nameEdit.setText(app.driverInfo.nickname);
                    RadioButton radioButtonSex = (RadioButton) findViewById(R.id.radioButtonSex1);
                    if (app.driverInfo.gender == 1) {
                        radioButtonSex.setChecked(true);
                    }
                    idNoEdit.setText(app.driverInfo.idCardNo);

                    if (app.driverInfo.idCardPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto);
                        idFrontImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                idFrontBitmap = bitmap;
                                idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            idFrontBitmap = cache;
                            idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    if (app.driverInfo.idCardPhoto2.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.idCardPhoto2);
                        idBackImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                idBackBitmap = bitmap;
                                idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            idBackBitmap = cache;
                            idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    qcNumEdit.setText(app.driverInfo.qualificationNum);

                    if (app.driverInfo.qualificationPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_CZZGZ_PIC", app.driverInfo.qualificationPhoto);
                        qualificationImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                qualificationBitmap = bitmap;
                                qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            qualificationBitmap = cache;
                            qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }

                    if (app.driverInfo.drvPhoto.length() > 0) {
                        String url = CommonUtils.buildUrl("CXWL_JSZ_PIC", app.driverInfo.drvPhoto);
                        licenceImage.setTag(url);
                        Bitmap cache = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap, String url) {
                                licenceBitmap = bitmap;
                                licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                            }
                        });
                        if (cache != null) {
                            licenceBitmap = cache;
                            licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(cache, HDApplication.screenWidth / 8));
                        }
                    }
                    break;
                }
            }
        }
    }

    private void setupTitle() {
        setupBackButton();
        setTitle("实名认证");
    }

    /**
     * Runs on message 0. The submit button is not turned on again, because finish closes the
     * screen.
     */
    private void onSubmitSuccess() {
        showToastMessage("上传成功，请耐心等待审核");
        finish();
    }

    /**
     * Request 59. A successful reply fills the spinner through message 3. Until then the spinner
     * has no items.
     */
    private void loadCompanies() {
        new HttpRequestThread((byte) 59, ApiConfig.apiUrl, ApiRequests.buildCompanyListRequest(app.driverInfo), this);
    }

    /**
     * Copies the pair values in list order, so spinner position i matches pairs.get(i). submitForm
     * relies on that to map a position back to a key. An empty list leaves the spinner untouched.
     */
    private void populateCompanySpinner() {
        if (companyListResponse.pairs.size() > 0) {
            String[] items = new String[companyListResponse.pairs.size()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = companyListResponse.pairs.get(i).value;
            }
            setupSpinner(companySpinner, items);
        }
    }

    /**
     * Request 5. It is called only from storeUploadedKeyAndAdvance, once the licence path is in
     * authRequest.
     */
    private void submitAuth() {
        new HttpRequestThread((byte) 5, ApiConfig.apiUrl,
                ApiRequests.buildFirmRegisterRequest(app.driverInfo, authRequest), this
        );
    }

    /**
     * Checks run in this order: name, header, ID front, ID back, licence. The first failure shows
     * a toast and stops the submit. The ID number, qualification number and qualification photo
     * are not required.
     */
    private void submitForm() {
        String name = nameEdit.getText().toString().trim();
        String idNo = idNoEdit.getText().toString().trim();
        String numQc = qcNumEdit.getText().toString().trim();
        boolean joinComp = joinCompanyYes.isChecked();
        int compPos = companySpinner.getSelectedItemPosition();

        if (name.length() == 0) {
            showToastResId(R.string.hintDriverName);
            return;
        }

        if (headerBitmap == null) {
            showToastMessage("请选择头像");
            return;
        }

        if (idFrontBitmap == null) {
            showToastMessage("请选择身份证正面");
            return;
        }

        if (idBackBitmap == null) {
            showToastMessage("请选择身份证反面");
            return;
        }

        if (licenceBitmap == null) {
            showToastMessage("请选择驾驶证图片");
            return;
        }

        authRequest = new DriverInfo();
        authRequest.name = name;
        authRequest.idCard = idNo;
        // Turns the int into text, for example 1 becomes "1".
        authRequest.sex = sex + "";
        authRequest.qualificationNum = numQc;
        // A company is sent only when "yes" is checked. A position of -1 means the spinner has no
        // selection, for example when the list has not arrived. Example: pairs [(k1,"A"),(k2,"B")]
        // with "B" selected gives compPos 1, so wFirmId is k2. When "no" is checked, wFirmId stays
        // unset.
        if (joinComp) {
            if (compPos == -1) {
                showToastMessage("请选择物流公司");
                return;
            }
            if (companyListResponse != null && companyListResponse.pairs.size() > 0) {
                authRequest.wFirmId = companyListResponse.pairs.get(compPos).key;
            }
        }

        // Starts the upload chain. Each photo takes two requests (51, then 52) before the next one
        // begins, and request 5 follows the last. The button stays off while the chain runs, so a
        // second tap can't start another; a failure turns it on again (message 4).
        submitButton.setEnabled(false);
        // Must be reset before uploadNextPhoto. A chain that failed part-way leaves uploadStep at
        // the step that failed.
        uploadStep = 0;
        uploadNextPhoto();
    }

    /**
     * The ids here match those passed to HttpRequestThread: 5 submit, 51 upload, 52 path read, 59
     * company list. Each success posts a message to resultHandler. Each failure stores the server
     * message in pendingMessage before sending 100, so the text is in place when that message is
     * handled. A parse exception sends 101 instead. A failed 5, 51 or 52 also sends 4, which
     * turns the submit button on again.
     */
    @Override
    public void onResponse(byte requestId, String result) {
        super.onResponse(requestId, result);

        try {
            // View work is not done here. Each outcome posts a code to resultHandler, which runs
            // on the activity's Looper.
            switch (requestId) {
                case 5:
                    authResponse = ResponseParser.parseBaseResult(result);
                    if (authResponse.success) {
                        resultHandler.sendEmptyMessage(0);
                    } else {
                        pendingMessage = authResponse.message;
                        handler.sendEmptyMessage(100);
                        resultHandler.sendEmptyMessage(4);

                        // After the failure messages, this code also sends message 200 to handler.
                        if ("GB2006".equals(authResponse.code)) {
                            handler.sendEmptyMessage(200);
                        }
                    }
                    break;
                case 59:
                    companyListResponse = ResponseParser.parseCompanyList(result);
                    if (companyListResponse.success) {
                        resultHandler.sendEmptyMessage(3);
                    } else {
                        // A failed company list sends no message 4, so the submit button is left
                        // as it is.
                        pendingMessage = companyListResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    break;
                case 51:
                    uploadResponse = ResponseParser.parseFileToken(result);
                    if (uploadResponse.success) {
                        resultHandler.sendEmptyMessage(1);
                    } else {
                        pendingMessage = uploadResponse.message;
                        handler.sendEmptyMessage(100);
                        resultHandler.sendEmptyMessage(4);
                    }
                    break;
                case 52:
                    pathResponse = ResponseParser.parsePath(result);
                    if (pathResponse.success) {
                        resultHandler.sendEmptyMessage(2);
                    } else {
                        pendingMessage = pathResponse.message;
                        handler.sendEmptyMessage(100);
                        resultHandler.sendEmptyMessage(4);
                    }
                    break;
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(101);
            resultHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Sends message 4 for any request id. For request 59 this only enables a button that is
     * already enabled.
     */
    @Override
    public void onError(byte requestId, String hint) {
        super.onError(requestId, hint);
        resultHandler.sendEmptyMessage(4);
    }

    @Override
    public void onBadResponse(byte requestId, int code) {
        super.onBadResponse(requestId, code);
        resultHandler.sendEmptyMessage(4);
    }

    /**
     * Shows the bitmap scaled to the full screen width in a zoomable PhotoView. The view sits in a
     * full-screen popup anchored at the top of the title view.
     */
    protected void showPhotoPreview(Bitmap bitmap) {
        final Bitmap defaultBitmap = BitmapFactory.decodeResource(resources, R.mipmap.defaultimg);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_image, null, true);

        RelativeLayout layoutPopup = (RelativeLayout) popupView.findViewById(R.id.layoutPopup);
        PhotoView photoView = new PhotoView(this);
        // -1 is MATCH_PARENT, for width and for height.
        layoutPopup.addView(photoView, -1, -1);
        photoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth));

        photoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        photoPopup.setFocusable(true);
        photoPopup.setBackgroundDrawable(new BitmapDrawable());
        photoPopup.setOutsideTouchable(true);
        photoPopup.showAtLocation((View) findViewById(R.id.title), Gravity.TOP, 0, 0);

        // A tap anywhere on the popup closes it and clears photoPopup. The null check makes a
        // second tap do nothing.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoPopup != null) {
                    photoPopup.dismiss();
                    photoPopup = null;
                    defaultBitmap.recycle();
                }
            }
        });
    }

    /**
     * initViews calls findViewById, so this has to run after setContentView, as onCreate does.
     */
    protected void initScreen() {
        setupTitle();
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 5000 camera shot in ImagePicker.cameraFilePath, 5001 album pick, 5002 crop
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The rotation is read from the camera shot at this point and applied in case
                // 5002, because the crop result is the bitmap that gets kept.
                case 5000:
                    try {
                        File imgFile = new File(ImagePicker.cameraFilePath);
                        rotateDegree = ImagePicker.getPhotoRotation();

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imgFile);
                        } else {
                            uri = Uri.fromFile(imgFile);
                        }

                        // The two ID card sides pass the extra true flag to startCrop. The other
                        // slots use the overload without it.
                        if (photoTarget == 1 || photoTarget == 2) {
                            ImagePicker.startCrop(uri, this, true);
                        } else {
                            ImagePicker.startCrop(uri, this);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 5001:
                    if (data != null) {
                        // Resetting here keeps the rotation of an earlier camera shot from being
                        // applied to an album photo.
                        rotateDegree = 0;
                        ImagePicker.startCrop(data.getData(), this);
                    }
                    break;
                case 5002:
                    // A null crop result leaves the slot unchanged.
                    Bitmap bitmap = ImagePicker.getCroppedBitmap(data);
                    if (bitmap != null) {
                        if (rotateDegree != 0) {
                            bitmap = ImagePicker.rotateBitmap(bitmap, rotateDegree);
                        }
                        // The header is shown scaled here but not rounded, unlike in the pre-fill
                        // path.
                        switch (photoTarget) {
                            case 0:
                                headerBitmap = bitmap;
                                headerImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                                break;
                            case 1:
                                idFrontBitmap = bitmap;
                                idFrontImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                                break;
                            case 2:
                                idBackBitmap = bitmap;
                                idBackImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                                break;
                            case 3:
                                qualificationBitmap = bitmap;
                                qualificationImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                                break;
                            case 4:
                                licenceBitmap = bitmap;
                                licenceImage.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 8));
                                break;
                        }
                    }

                    // The camera file is removed after every crop result. This includes album
                    // picks, if a file from an earlier shot is still at that path.
                    try {
                        File file = new File(ImagePicker.cameraFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        // Called for every result. Results other than RESULT_OK are ignored above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == headerImage) {
            // While the data is under review, a tap only previews the photo.
            if (app.driverInfo.companyId.length() > 0) {
                if (app.driverInfo.companyDriverStatus == 1 && headerBitmap != null) {
                    showPhotoPreview(headerBitmap);
                    return;
                }
            } else {
                if (app.driverInfo.individualDriverStatus == 1 && headerBitmap != null) {
                    showPhotoPreview(headerBitmap);
                    return;
                }
            }
            // Set before the picker opens, so the crop result lands in this slot.
            photoTarget = 0;
            showPhotoPopup();
        } else if (v == idFrontImage) {
            if (app.driverInfo.companyId.length() > 0) {
                if (app.driverInfo.companyDriverStatus == 1 && idFrontBitmap != null) {
                    showPhotoPreview(idFrontBitmap);
                    return;
                }
            } else {
                if (app.driverInfo.individualDriverStatus == 1 && idFrontBitmap != null) {
                    showPhotoPreview(idFrontBitmap);
                    return;
                }
            }
            photoTarget = 1;
            showPhotoPopup();
        } else if (v == idFrontDemo) {
            // Each demo label opens the same demo screen with its own type number, passed as is.
            openActivityWithType(PhotoDemoActivity.class, 0);
        } else if (v == idBackImage) {
            if (app.driverInfo.companyId.length() > 0) {
                if (app.driverInfo.companyDriverStatus == 1 && idBackBitmap != null) {
                    showPhotoPreview(idBackBitmap);
                    return;
                }
            } else {
                if (app.driverInfo.individualDriverStatus == 1 && idBackBitmap != null) {
                    showPhotoPreview(idBackBitmap);
                    return;
                }
            }
            photoTarget = 2;
            showPhotoPopup();
        } else if (v == idBackDemo) {
            openActivityWithType(PhotoDemoActivity.class, 1);
        } else if (v == qualificationImage) {
            if (app.driverInfo.companyId.length() > 0) {
                if (app.driverInfo.companyDriverStatus == 1 && qualificationBitmap != null) {
                    showPhotoPreview(qualificationBitmap);
                    return;
                }
            } else {
                if (app.driverInfo.individualDriverStatus == 1 && qualificationBitmap != null) {
                    showPhotoPreview(qualificationBitmap);
                    return;
                }
            }
            photoTarget = 3;
            showPhotoPopup();
        } else if (v == qualificationDemo) {
            openActivityWithType(PhotoDemoActivity.class, 6);
        } else if (v == licenceImage) {
            if (app.driverInfo.companyId.length() > 0) {
                if (app.driverInfo.companyDriverStatus == 1 && licenceBitmap != null) {
                    showPhotoPreview(licenceBitmap);
                    return;
                }
            } else {
                if (app.driverInfo.individualDriverStatus == 1 && licenceBitmap != null) {
                    showPhotoPreview(licenceBitmap);
                    return;
                }
            }
            photoTarget = 4;
            showPhotoPopup();
        } else if (v == licenceDemo) {
            openActivityWithType(PhotoDemoActivity.class, 3);
        } else if (v == takePhotoView) {
            try {
                ImagePicker.openCamera(this);
            } catch (Exception e) {
                showToastMessage("请打开拍照权限");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 10200);
                    }
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10201);
                    }
                }
            }

            // The chooser popup is dismissed whether or not the camera opened. The null check
            // covers a tap when the popup is already gone.
            if (popupWindow == null) {
                return;
            }
            popupWindow.dismiss();
            popupWindow = null;
        } else if (v == albumView) {
            ImagePicker.openAlbum(this);
            if (popupWindow == null) {
                return;
            }
            popupWindow.dismiss();
            popupWindow = null;
        } else if (v == submitButton) {
            submitForm();
        }
    }

    /**
     * The layout is set before initScreen binds views from it. The company list is requested on
     * every creation, including when the activity is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_auth);

        initScreen();
        loadCompanies();
    }

    /**
     * Holds the activity weakly so that a queued message does not keep a finished activity alive.
     * With the activity gone, the message is dropped. Codes: 0 submit done, 1 upload done, 2 path
     * read, 3 company list ready, 4 the chain stopped on a failure.
     */
    private static class ResultHandler extends Handler {
        /**
         * Only a weak reference is held, so the activity can be collected once it is finished.
         */
        private WeakReference<RealNameAuthActivity> activityRef;

        private ResultHandler(RealNameAuthActivity activity) {
            activityRef = new WeakReference<RealNameAuthActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks for null separately, and super.handleMessage runs for every code,
            // known or not.
            RealNameAuthActivity activity = activityRef.get();

            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        activity.onSubmitSuccess();
                    }
                    break;
                case 1:
                    if (activity != null) {
                        activity.requestAuthInfo();
                    }
                    break;
                case 2:
                    if (activity != null) {
                        activity.storeUploadedKeyAndAdvance();
                    }
                    break;
                case 3:
                    if (activity != null) {
                        activity.populateCompanySpinner();
                    }
                    break;
                case 4:
                    if (activity != null) {
                        // Ends a chain that stopped on a failure by letting the user submit again.
                        // uploadStep stays where the chain stopped, and the next submitForm resets
                        // it to 0.
                        activity.submitButton.setEnabled(true);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
