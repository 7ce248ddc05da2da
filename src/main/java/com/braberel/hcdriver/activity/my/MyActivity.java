/*
 * Runs the driver's personal screen, which shows the profile header, truck-binding and
 * authentication state, wallet total, order-count badges and a menu, and sends taps on them to
 * other activities. Data arrives through HttpRequestThread requests whose results come back to
 * onResponse. There each result is parsed into a field, and a message is posted to
 * activityHandler, which calls the method that updates the views. Driver info and wallet are
 * requested in every onResume and order counts once in onCreate. A new header photo goes from
 * camera or album through cropping and then a chain of three requests before it is shown.
 * app.driverInfo is shared state: its companyId picks the menu, the tap mapping and the profile
 * layout, so the views are rebuilt whenever it is replaced.
 */
package com.braberel.hcdriver.activity.my;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.http.HttpRequestThread;
import app.util.BitmapLoader;
import app.util.BitmapUtils;
import app.util.CommonUtils;
import app.util.ImagePicker;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.MainActivity;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.activity.delivergoods.DeliverGoodsActivity;
import com.braberel.hcdriver.activity.my.driver.DriverListActivity;
import com.braberel.hcdriver.activity.my.order.MyOrderListActivity;
import com.braberel.hcdriver.activity.my.paymentchannel.MyPaymentChannelListActivity;
import com.braberel.hcdriver.activity.my.wallet.MyWalletActivity;
import com.braberel.hcdriver.activity.navi.NaviActivity;
import com.braberel.hcdriver.activity.setting.FeedbackActivity;
import com.braberel.hcdriver.activity.setting.SettingListActivity;
import com.braberel.hcdriver.adapter.MyMenuAdapter;
import com.braberel.hcdriver.api.ApiConfig;
import com.braberel.hcdriver.api.ApiRequests;
import com.braberel.hcdriver.api.ResponseParser;
import model.DriverProfile;
import response.ApiResponse;
import response.DetailWrapper;
import response.LoginConfigWrapper;
import response.PageInfoWrapper;
import response.PhoneWrapper;
import response.UserWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

public class MyActivity extends SuperActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled by onResponse case 19 and read by updateOrderCounts only after message 0, so the
     * badges are drawn only from a parsed, successful result.
     */
    private PageInfoWrapper orderCounts;
    private ImageView headerImage;

    /**
     * The cropped and possibly rotated photo from onActivityResult. It is kept here while the
     * upload chain runs, because applyHeaderImage draws it only after the last request succeeds.
     */
    private Bitmap newHeader;

    private TextView textViewPhone;
    private LinearLayout layoutBinded;
    private TextView textViewCarNo;

    private Button buttonChangeTruck;
    private Button buttonBindTruck;

    private LinearLayout layoutAuthed;
    private Button buttonNotAuth;

    private LinearLayout layoutMyWallet;
    private TextView textViewMyWallet;

    private RelativeLayout layoutOrder0;
    private TextView textViewOrder0Num;

    private RelativeLayout layoutOrder1;
    private TextView textViewOrder1Num;

    private RelativeLayout layoutOrder2;
    private TextView textViewOrder2Num;

    private ListView listViewMy;

    /**
     * Each of these holds the latest parsed result for one request id (4, 90, 51 and 52 in that
     * order). Each is read by the handler method that runs for that id's success message.
     */
    private UserWrapper driverInfoResponse;
    private LoginConfigWrapper walletResponse;
    private DetailWrapper uploadResponse;
    private PhoneWrapper pathResponse;

    /**
     * Decoded once in onCreate and scaled on demand as the header shown while a remote photo
     * loads.
     */
    private Bitmap defaultHeader;
    /**
     * Set from the camera photo in case 5000, reset to 0 for album picks in case 5001, and applied
     * to the cropped bitmap in case 5002.
     */
    private int imageRotation = 0;

    /**
     * First link of the header photo chain. A successful upload (51) triggers onHeaderUploaded,
     * then requestFilePath (52), then onHeaderPathRead, then saveHeaderPhoto (7), and only then
     * applyHeaderImage.
     * So newHeader appears on screen only after all three requests succeed, and a failure at any
     * step leaves the old picture.
     */
    private void uploadHeaderImage(String key, Bitmap bitmap) {
        new HttpRequestThread((byte) 51, ApiConfig.uploadUrl,
                ApiRequests.buildHeaderMap(key, app.driverInfo.token), this, true, BitmapUtils.bitmapToBytes(bitmap));
    }

    /**
     * Bottom tab layouts in tab order. onClick compares the tapped view with each element, so the
     * array index is the tab number.
     */
    private LinearLayout[] layoutBottoms;

    /**
     * index picks the highlighted tab and must be 0 to 3, because the four id arrays are parallel
     * with four entries each. Only that tab's text colour and icon are changed. The other tabs
     * keep the look from the layout.
     */
    private void initBottomTabs(int index) {
        int[] layout_ids = new int[]{R.id.layoutBottom0, R.id.layoutBottom1, R.id.layoutBottom2, R.id.layoutBottom3};
        layoutBottoms = new LinearLayout[layout_ids.length];
        for (int i = 0; i < layoutBottoms.length; i++) {
            layoutBottoms[i] = (LinearLayout) findViewById(layout_ids[i]);
            // Tab taps go to this activity's onClick, which maps the index back to a target
            // screen.
            layoutBottoms[i].setOnClickListener(this);
        }

        int[] textview_ids = new int[]{R.id.textViewBottom0, R.id.textViewBottom1, R.id.textViewBottom2, R.id.textViewBottom3};
        int[] imageview_ids = new int[]{R.id.imageViewBottom0, R.id.imageViewBottom1, R.id.imageViewBottom2, R.id.imageViewBottom3};
        int[] image_ids = new int[]{R.mipmap.bottomicon0s, R.mipmap.bottomicon1s, R.mipmap.bottomicon2s, R.mipmap.bottomicon3s};

        TextView textView = (TextView) findViewById(textview_ids[index]);
        textView.setTextColor(resources.getColor(R.color.mainColor));

        ImageView imageView = (ImageView) findViewById(imageview_ids[index]);
        imageView.setImageResource(image_ids[index]);
    }

    /**
     * Second step of the header chain: it asks for the path that belongs to the fileToken returned
     * by the upload.
     */
    private void requestFilePath(String path) {
        new HttpRequestThread((byte) 52, ApiConfig.apiUrl,
                ApiRequests.buildFileReadRequest(app.driverInfo, path), this);
    }

    /**
     * Third step: it sends the path read back as the driver's photo. A successful reply leads to
     * message 3 and applyHeaderImage.
     */
    private void saveHeaderPhoto(String path) {
        new HttpRequestThread((byte) 7, ApiConfig.apiUrl,
                ApiRequests.buildFirmPhotoRequest(app.driverInfo, path), this);
    }

    private void onHeaderUploaded() {
        requestFilePath(uploadResponse.fileToken);
    }

    private void onHeaderPathRead() {
        saveHeaderPhoto(pathResponse.path);
    }

    /**
     * The balance is stored on app before it is shown, so other screens reading app.balance see
     * the same value. totalMoney is displayed as received, with no formatting.
     */
    private void applyWalletInfo() {
        app.balance = walletResponse.balance;

        textViewMyWallet.setText(app.balance.totalMoney);
    }

    /**
     * unsettledCount, finishedCount and cancelledCount are shown as the badges for order types 0, 1 and 2. A zero
     * count hides the badge instead of showing "0".
     */
    private void updateOrderCounts() {
        if (orderCounts.unsettledCount == 0) {
            textViewOrder0Num.setVisibility(View.GONE);
        } else {
            textViewOrder0Num.setVisibility(View.VISIBLE);
            // Appending "" turns the count into a String. TextView.setText(int) would instead look
            // up a string resource with that id. For example, a count of 5 shows "5".
            textViewOrder0Num.setText(orderCounts.unsettledCount + "");
        }
        if (orderCounts.finishedCount == 0) {
            textViewOrder1Num.setVisibility(View.GONE);
        } else {
            textViewOrder1Num.setVisibility(View.VISIBLE);
            textViewOrder1Num.setText(orderCounts.finishedCount + "");
        }
        if (orderCounts.cancelledCount == 0) {
            textViewOrder2Num.setVisibility(View.GONE);
        } else {
            textViewOrder2Num.setVisibility(View.VISIBLE);
            textViewOrder2Num.setText(orderCounts.cancelledCount + "");
        }
    }

    /**
     * Keeps account, token and driverId from the current session on the new profile before
     * replacing app.driverInfo, so later requests still carry them. initViews then rebuilds the
     * menu and profile, because companyId chooses which menu is shown.
     */
    private void applyDriverInfo() {
        DriverProfile profile = driverInfoResponse.user;
        profile.account = app.driverInfo.account;
        profile.token = app.driverInfo.token;
        profile.driverId = app.driverInfo.driverId;

        app.driverInfo = profile;

        initViews();
    }

    private void refreshProfileView() {
        // The header is loaded only when photo is non-empty, and it is used as the
        // photo key with the same "CXWL_SJTX_PIC" key used for upload. A cached bitmap is returned
        // at once. Otherwise the default picture shows until the callback delivers. The size is
        // screenWidth / 7 with integer division, e.g. 1080 / 7 = 154 px.
        if (app.driverInfo.photo.length() > 0) {
            String photoUrl = CommonUtils.buildUrl("CXWL_SJTX_PIC", app.driverInfo.photo);
            headerImage.setTag(photoUrl);
            Bitmap bitmap = HDApplication.bitmapLoader.load(photoUrl, new BitmapLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    // The late callback scales and rounds exactly like the immediate path, so a
                    // downloaded picture and a cached one look the same.
                    headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7)));
                }
            });
            if (bitmap != null) {
                headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth / 7)));
            } else {
                // Until the callback fires, the default picture stands in at the same size and
                // shape.
                headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(defaultHeader, HDApplication.screenWidth / 7)));
            }
        }

        // Phone and nickname are joined as phone(nickname), with no space before the parenthesis.
        textViewPhone.setText(app.driverInfo.phone + "(" + app.driverInfo.nickname + ")");

        // Truck binding state. With no company it follows carStatus: 1 shows a view-only button,
        // 2 shows plateCode as the car number, and anything else shows the bind button. With
        // a company, an empty plateCode means not bound.
        if (app.driverInfo.companyId.length() == 0) {
            if (app.driverInfo.carStatus == 1) {
                layoutBinded.setVisibility(View.VISIBLE);

                buttonBindTruck.setVisibility(View.GONE);

                buttonChangeTruck.setVisibility(View.VISIBLE);
                buttonChangeTruck.setText("查看");
            } else if (app.driverInfo.carStatus == 2) {
                layoutBinded.setVisibility(View.VISIBLE);

                buttonBindTruck.setVisibility(View.GONE);
                textViewCarNo.setText(app.driverInfo.plateCode);
                buttonChangeTruck.setVisibility(View.VISIBLE);
            } else {
                layoutBinded.setVisibility(View.GONE);

                buttonBindTruck.setVisibility(View.VISIBLE);

                buttonChangeTruck.setVisibility(View.GONE);
            }
        } else if (app.driverInfo.plateCode.length() == 0) {
            layoutBinded.setVisibility(View.GONE);

            buttonBindTruck.setVisibility(View.VISIBLE);
            textViewCarNo.setText(app.driverInfo.companyName);
            buttonChangeTruck.setVisibility(View.GONE);
        } else {
            layoutBinded.setVisibility(View.VISIBLE);

            buttonBindTruck.setVisibility(View.GONE);
            textViewCarNo.setText(app.driverInfo.plateCode);
            buttonChangeTruck.setVisibility(View.VISIBLE);
        }

        // This block runs after the binding block above and overrides it. With no company, an
        // authenticated driver (individualDriverStatus 2) with an empty plateCode gets the bind
        // button, even where carStatus had shown the bound layout. With a company, the bound layout
        // is always shown and the bind button always hidden. Status values other than 0, 1 and 3
        // leave the button's previous text.
        if (app.driverInfo.companyId.length() == 0) {
            if (app.driverInfo.individualDriverStatus == 2) {
                layoutAuthed.setVisibility(View.VISIBLE);

                buttonNotAuth.setVisibility(View.GONE);
                if (app.driverInfo.plateCode.length() == 0) {
                    layoutBinded.setVisibility(View.GONE);

                    buttonBindTruck.setVisibility(View.VISIBLE);
                }
            } else {
                layoutAuthed.setVisibility(View.GONE);

                buttonNotAuth.setVisibility(View.VISIBLE);
                switch (app.driverInfo.individualDriverStatus) {
                    case 0:
                        buttonNotAuth.setText("未认证");
                        break;
                    case 1:
                        buttonNotAuth.setText("认证中");
                        break;
                    case 3:
                        buttonNotAuth.setText("已驳回");
                        break;
                }
            }
        } else {
            layoutBinded.setVisibility(View.VISIBLE);

            buttonBindTruck.setVisibility(View.GONE);
            if (app.driverInfo.companyDriverStatus == 2) {
                layoutAuthed.setVisibility(View.VISIBLE);

                buttonNotAuth.setVisibility(View.GONE);
            } else {
                layoutAuthed.setVisibility(View.GONE);

                buttonNotAuth.setVisibility(View.VISIBLE);
                switch (app.driverInfo.companyDriverStatus) {
                    case 0:
                        buttonNotAuth.setText("未认证");
                        break;
                    case 1:
                        buttonNotAuth.setText("认证中");
                        break;
                    case 3:
                        buttonNotAuth.setText("已驳回");
                        break;
                }
            }
        }
    }

    /**
     * Finds every view and registers listeners on each call. It runs from initScreen and again
     * from applyDriverInfo after every successful driver-info response, and ends by redrawing the
     * profile.
     */
    private void initViews() {
        TextView textViewDriverName = (TextView) findViewById(R.id.textViewDriverName);
        headerImage = (ImageView) findViewById(R.id.imageViewHeader);
        headerImage.setOnClickListener(this);
        textViewPhone = (TextView) findViewById(R.id.textViewPhone);
        layoutBinded = (LinearLayout) findViewById(R.id.layoutBinded);
        textViewCarNo = (TextView) findViewById(R.id.textViewCarNo);
        buttonChangeTruck = (Button) findViewById(R.id.buttonChangeTruck);
        buttonChangeTruck.setOnClickListener(this);
        buttonBindTruck = (Button) findViewById(R.id.buttonBindTruck);
        buttonBindTruck.setOnClickListener(this);
        layoutAuthed = (LinearLayout) findViewById(R.id.layoutAuthed);
        layoutAuthed.setOnClickListener(this);
        buttonNotAuth = (Button) findViewById(R.id.buttonNotAuth);
        buttonNotAuth.setOnClickListener(this);
        layoutMyWallet = (LinearLayout) findViewById(R.id.layoutMyWallet);
        layoutMyWallet.setOnClickListener(this);
        textViewMyWallet = (TextView) findViewById(R.id.textViewMyWallet);
        layoutOrder0 = (RelativeLayout) findViewById(R.id.layoutOrder0);
        layoutOrder0.setOnClickListener(this);
        textViewOrder0Num = (TextView) findViewById(R.id.textViewOrder0Num);
        layoutOrder1 = (RelativeLayout) findViewById(R.id.layoutOrder1);
        layoutOrder1.setOnClickListener(this);
        textViewOrder1Num = (TextView) findViewById(R.id.textViewOrder1Num);
        layoutOrder2 = (RelativeLayout) findViewById(R.id.layoutOrder2);
        layoutOrder2.setOnClickListener(this);
        textViewOrder2Num = (TextView) findViewById(R.id.textViewOrder2Num);
        listViewMy = (ListView) findViewById(R.id.listViewMy);
        listViewMy.setOnItemClickListener(this);

        // With no company the menu has six icons, starting with the driver-list icon. With a
        // company it has five. onItemClick maps positions in the same order, so adding or
        // reordering an icon here needs a matching case there and a matching entry in the string
        // array.
        if (app.driverInfo.companyId.length() == 0) {
            int[] images = new int[]{R.mipmap.listdrivericon, R.mipmap.listchannelicon, R.mipmap.listfeedbackicon, R.mipmap.listcsicon, R.mipmap.listshareicon, R.mipmap.listsettingicon};
            String[] names = resources.getStringArray(R.array.myArray);
            listViewMy.setAdapter(new MyMenuAdapter(this, images, names));
        } else {
            int[] images = new int[]{R.mipmap.listchannelicon, R.mipmap.listfeedbackicon, R.mipmap.listcsicon, R.mipmap.listshareicon, R.mipmap.listsettingicon};
            String[] names = resources.getStringArray(R.array.my2Array);
            listViewMy.setAdapter(new MyMenuAdapter(this, images, names));
        }

        refreshProfileView();
    }

    private void setBottomTitle() {
        setTitle(resources.getString(R.string.bottomTab3));
    }

    /**
     * Screen setup that runs once from onCreate after the layout is set. Tab 3 is highlighted
     * because it is this screen's own tab.
     */
    protected void initScreen() {
        setBottomTitle();
        initViews();
        initBottomTabs(3);
    }

    /**
     * Requested only from onCreate, so the badges keep their first values until the activity is
     * created again. Driver info and wallet, by contrast, refresh in every onResume.
     */
    private void requestOrderCounts() {
        new HttpRequestThread((byte) 19, ApiConfig.apiUrl,
                ApiRequests.buildOrderCountsRequest(app.driverInfo), this, false);
    }

    private void requestWalletInfo() {
        new HttpRequestThread((byte) 90, ApiConfig.apiUrl,
                ApiRequests.buildBalanceRequest(app.driverInfo), this, false);
    }

    private void requestDriverInfo() {
        new HttpRequestThread((byte) 4, ApiConfig.apiUrl,
                ApiRequests.buildFirmInfoRequest(app.driverInfo), this, false);
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first for every tap. Each branch below then returns early, so one tap
        // is handled by at most one branch.
        super.onClick(view);

        if (view == headerImage) {
            showPhotoPopup();
            return;
        }

        if (view == takePhotoView) {
            // If opening the camera throws, a toast asks for the permission. On API 23 and later,
            // camera (1020) and storage (1021) permissions are requested separately, each only
            // when not yet granted. Nothing retries the camera here, so the user has to tap again.
            try {
                ImagePicker.openCamera(this);
            } catch (Exception ex) {
                showToastMessage("请打开拍照权限");
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1020);
                    }
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1021);
                    }
                }
            }
            // The popup is dismissed whether or not the camera opened. Setting it to null keeps a
            // later check from dismissing it twice.
            if (null != popupWindow) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            return;
        }

        if (view == albumView) {
            ImagePicker.openAlbum(this);
            if (null != popupWindow) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            return;
        }

        Class targetClass = null;
        // Every branch for this button ends at TruckAuthActivity. The carStatus 1 case opens it
        // directly and returns.
        if (view == buttonChangeTruck) {
            if (app.driverInfo.companyId.length() == 0) {
                if (app.driverInfo.carStatus == 1) {
                    openActivity(TruckAuthActivity.class);
                    return;
                }
                targetClass = TruckAuthActivity.class;
            } else {
                targetClass = TruckAuthActivity.class;
            }
        } else if (view == buttonBindTruck) {
            targetClass = TruckAuthActivity.class;
        } else if (view == buttonNotAuth) {
            targetClass = RealNameAuthActivity.class;
        } else if (view == layoutAuthed) {
            targetClass = MyAuthInfoActivity.class;
        } else if (view == layoutMyWallet) {
            targetClass = MyWalletActivity.class;
        } else if (view == layoutOrder0) {
            // Types 0, 1 and 2 match the unsettled, finished and cancelled badges drawn by
            // updateOrderCounts.
            openActivityWithType(MyOrderListActivity.class, 0);

            return;
        } else if (view == layoutOrder1) {
            openActivityWithType(MyOrderListActivity.class, 1);

            return;
        } else if (view == layoutOrder2) {
            openActivityWithType(MyOrderListActivity.class, 2);

            return;
        } else {
            // A view that matches nothing ends in a return here or below. Because of this,
            // openActivity at the end is reached only with a non-null class.
            if (layoutBottoms == null || layoutBottoms.length <= 0) {
                return;
            }
            for (int i = 0; i < layoutBottoms.length; i++) {
                if (view == layoutBottoms[i]) {
                    switch (i) {
                        case 0:
                            targetClass = MainActivity.class;
                            break;
                        case 1:
                            targetClass = DeliverGoodsActivity.class;
                            break;
                        case 2:
                            targetClass = NaviActivity.class;
                            break;
                        // Tab 3 is this screen, so tapping it does nothing.
                        default:
                            return;
                    }
                    openActivity(targetClass);
                    // Passing 0 for both animations switches tabs with no transition, so the tabs
                    // feel like one screen.
                    overridePendingTransition(0, 0);

                    return;
                }
            }
            return;
        }
        openActivity(targetClass);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results skip every case but still reach super.onActivityResult at
        // the end.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Codes 5000, 5001 and 5002 are handled as camera, album and crop results. The
                // first two hand their image to startCrop, whose result returns as 5002.
                case 5000:
                    try {
                        File cameraFile = new File(ImagePicker.cameraFilePath);
                        imageRotation = ImagePicker.getPhotoRotation();
                    /*
                    * 拍照所得的Uri不一样
                    * */
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT >= 24)
                            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider",
                                    cameraFile);
                        else
                            imageUri = Uri.fromFile(cameraFile);
                        ImagePicker.startCrop(imageUri, this);
                    } catch (Exception ex) {
                    }
                    break;
                case 5001:
                    if (null != intent) {
                        // Album pictures get no rotation. Resetting also clears a value left over
                        // from an earlier camera shot.
                        imageRotation = 0;
                        Uri imageUri = intent.getData();
                        ImagePicker.startCrop(imageUri, this);
                    }
                    break;
                case 5002:
                    Bitmap bitmap = ImagePicker.getCroppedBitmap(intent);
                    if (null != bitmap) {
                        // A rotation of 0 skips the extra bitmap. Any other value, for example 90,
                        // rotates the cropped image before it is uploaded.
                        if (imageRotation != 0) {
                            bitmap = ImagePicker.rotateBitmap(bitmap, imageRotation);
                        }
                        newHeader = bitmap;

                        // Uses the same key that refreshProfileView uses to build the photo URL.
                        uploadHeaderImage("CXWL_SJTX_PIC", newHeader);
                    }
                    // The camera temp file is deleted after every crop result, album picks
                    // included. The exists check covers the case where no camera file was written,
                    // and delete errors are ignored.
                    try {
                        File file = new File(ImagePicker.cameraFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void applyHeaderImage() {
        headerImage.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.scaleBitmap(newHeader, HDApplication.screenWidth / 7)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on the menu list are handled. Other adapter views are ignored.
        if (parent == listViewMy) {
            Class targetClass = null;
            if (app.driverInfo.companyId.length() == 0) {
                // Positions follow the six-icon menu. Positions 3 (dial) and 4 (share) return
                // directly because they open no screen of this app.
                switch (position) {
                    case 0:
                        targetClass = DriverListActivity.class;
                        break;
                    case 1:
                        targetClass = MyPaymentChannelListActivity.class;
                        break;
                    case 2:
                        targetClass = FeedbackActivity.class;
                        break;
                    case 3:
                        CommonUtils.dial(this, HDApplication.serviceTel);
                        return;
                    case 4:
                        // Shares a fixed download text through CommonUtils.shareText.
                        CommonUtils.shareText(this, "APP下载地址：http://203.0.113.10:9082/K112_appdownload/app_K112.html");
                        return;
                    case 5:
                        targetClass = SettingListActivity.class;
                        break;
                    default:
                        return;
                }
            } else {
                // Positions follow the five-icon company menu, one place earlier than the list
                // without a company.
                switch (position) {
                    case 0:
                        targetClass = MyPaymentChannelListActivity.class;
                        break;
                    case 1:
                        targetClass = FeedbackActivity.class;
                        break;
                    case 2:
                        // In this menu a failed dial shows a toast instead of letting the
                        // exception leave onItemClick.
                        try {
                            CommonUtils.dial(this, HDApplication.serviceTel);
                        } catch (Exception ex) {
                            showToastMessage("拨打电话失败");
                        }
                        return;
                    case 3:
                        CommonUtils.shareText(this, "APP下载地址：http://203.0.113.10:9082/K112_appdownload/app_K112.html");
                        return;
                    case 4:
                        targetClass = SettingListActivity.class;
                        break;
                    default:
                        return;
                }
            }
            openActivity(targetClass);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initScreen, because every findViewById there needs the
        // inflated views.
        setContentView(R.layout.activity_my);
        // Must be decoded before initScreen, because refreshProfileView may scale it as
        // the fallback header.
        defaultHeader = BitmapFactory.decodeResource(resources, R.mipmap.defaultheader);

        initScreen();
        // Driver info and wallet are left to onResume, which follows onCreate. The first draw
        // therefore uses the stored app.driverInfo until the fresh profile arrives.
        requestOrderCounts();
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * Each request's byte id comes back here as operate, and the cases must match the ids used
     * when sending: 51 upload, 52 file path, 7 photo step, 19 order counts, 90 wallet, 4 driver
     * info. Parsed results are stored in fields, and the views are updated only through
     * activityHandler. On success a case returns. On failure it queues message 100 with the server
     * message. Only failures whose code equals "GB2006" break out of the switch and also send 200;
     * cases 51 and 52 never do. A parse exception sends 101, and an unknown id does nothing.
     */
    @Override
    public void onResponse(byte operate, String response) {
        // super.onResponse sees every response before the switch.
        super.onResponse(operate, response);

        try {
            switch (operate) {
                case 52:
                    pathResponse = ResponseParser.parsePath(response);
                    if (pathResponse.success) {
                        // Message 2 runs onHeaderPathRead, which starts the third step.
                        activityHandler.sendEmptyMessage(2);
                    } else {
                        pendingMessage = pathResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    return;
                case 4:
                    driverInfoResponse = ResponseParser.parseProfile(response);
                    if (driverInfoResponse.success) {
                        activityHandler.sendEmptyMessage(4);
                        return;
                    } else {
                        pendingMessage = driverInfoResponse.message;
                        handler.sendEmptyMessage(100);
                        if (!"GB2006".equals(driverInfoResponse.code)) {
                            return;
                        }
                    }
                    break;
                case 19:
                    orderCounts = ResponseParser.parseOrderStats(response);
                    if (orderCounts.success) {
                        activityHandler.sendEmptyMessage(0);
                        return;
                    } else {
                        pendingMessage = orderCounts.message;
                        handler.sendEmptyMessage(100);
                        if (!"GB2006".equals(orderCounts.code)) {
                            return;
                        }
                    }
                    break;
                case 90:
                    walletResponse = ResponseParser.parseBalance(response);
                    if (walletResponse.success) {
                        activityHandler.sendEmptyMessage(5);
                        return;
                    } else {
                        pendingMessage = walletResponse.message;
                        handler.sendEmptyMessage(100);
                        if (!"GB2006".equals(walletResponse.code)) {
                            return;
                        }
                    }
                    break;
                case 51:
                    uploadResponse = ResponseParser.parseFileToken(response);
                    if (uploadResponse.success) {
                        activityHandler.sendEmptyMessage(1);
                    } else {
                        pendingMessage = uploadResponse.message;
                        handler.sendEmptyMessage(100);
                    }
                    return;
                case 7:
                    headerPhotoResponse = ResponseParser.parseBaseResult(response);
                    if (headerPhotoResponse.success) {
                        activityHandler.sendEmptyMessage(3);
                        return;
                    } else {
                        pendingMessage = headerPhotoResponse.message;
                        handler.sendEmptyMessage(100);
                        if (!"GB2006".equals(headerPhotoResponse.code)) {
                            return;
                        }
                    }
                    break;
                default:
                    return;
            }
            // Example: a failed 90 response with code "GB2006" queues 100 with its message and
            // then 200 here. With any other code, only 100 is sent.
            handler.sendEmptyMessage(200);
        } catch (Exception ex) {
            // Any exception in parsing or in reading a result field sends 101 instead. If the
            // parser itself threw, the response field keeps its previous result.
            handler.sendEmptyMessage(101);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both requests run each time the screen returns to the foreground, so changes made on
        // other screens show here when the user comes back.
        requestDriverInfo();
        requestWalletInfo();
    }

    /**
     * Result of request 7. Only its success, message and code are read.
     */
    private ApiResponse headerPhotoResponse;
    /**
     * Created during field initialisation, so the Handler is bound to the Looper of the thread
     * that builds the activity, the main thread. Every update method it calls therefore touches
     * views on the UI thread.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

    /**
     * Being static and holding only a WeakReference, it does not keep a closed activity in memory
     * through queued messages. Once the activity is collected, get() returns null and every
     * message is ignored.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<MyActivity> activityRef;

        private ActivityHandler(MyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyActivity activity = activityRef.get();
            // The codes match those sent by onResponse: 0 counts, 1 upload done, 2 path read, 3
            // photo saved, 4 driver info, 5 wallet.
            switch (msg.what) {
                case 0:
                    if (activity != null) activity.updateOrderCounts();
                    break;
                case 1:
                    if (activity != null) activity.onHeaderUploaded();
                    break;
                case 2:
                    if (activity != null) activity.onHeaderPathRead();
                    break;
                case 3:
                    if (activity != null) activity.applyHeaderImage();
                    break;
                case 4:
                    if (activity != null) activity.applyDriverInfo();
                    break;
                case 5:
                    if (activity != null) activity.applyWalletInfo();
                    break;
                default:
                    break;
            }
            // The base Handler.handleMessage does nothing.
            super.handleMessage(msg);
        }
    }
}
