/*
 * Loads an order photo and, for two specific image types, fills an info panel with values from
 * app.trade. onCreate reads the "imageType" and "photoUrl" extras and decodes the fallback image.
 * initScreen then sets up the toolbar, fills the info panel and finally shows the photo. The photo
 * appears at once, either from the loader or as the fallback image, and is replaced when the
 * loader's callback delivers the image.
 */
package com.braberel.hcdriver.activity.my.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.BitmapLoader;
import app.util.BitmapUtils;
import app.util.CommonUtils;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows one order photo scaled to the screen width and, for the two known image types, the
 * matching amount and time from app.trade.
 */
public class SeePhotoActivity extends SuperActivity {

    private String imageType = "";
    private String photoUrl = "";
    private Bitmap defaultBitmap;

    private void loadIntentExtras() {
        Intent intent = getIntent();
        imageType = intent.getStringExtra("imageType");
        photoUrl = intent.getStringExtra("photoUrl");
    }

    private void bindInfoViews() {
        LinearLayout layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
        TextView textViewNumLabel = (TextView) findViewById(R.id.textViewNumLabel);
        TextView textViewNum = (TextView) findViewById(R.id.textViewNum);
        TextView textViewTimeLabel = (TextView) findViewById(R.id.textViewTimeLabel);
        TextView textViewTime = (TextView) findViewById(R.id.textViewTime);
        // index stays -1 for any other type. In that case neither branch below runs, so layoutInfo
        // keeps the visibility given in the layout.
        int index = -1;
        if (imageType.equals("CXWL_ZCDJ_FILE")) {
            index = 0;
        } else if (imageType.equals("CXWL_XCDJ_FILE")) {
            index = 1;
        }
        // Index 0 takes the else branch with the load values. Index 1 shows the unload values; for
        // example, "CXWL_XCDJ_FILE" gives index 1 and shows app.trade.unloadNum with 吨 appended.
        if (index != 0) {
            if (index == 1) {
                layoutInfo.setVisibility(View.VISIBLE);
                textViewNumLabel.setText("卸车量：");
                textViewNum.setText(app.trade.unloadNum + "吨");
                textViewTimeLabel.setText("卸车时间：");
                textViewTime.setText(app.trade.unloadTime);
            }
        } else {
            layoutInfo.setVisibility(View.VISIBLE);
            textViewNumLabel.setText("装车量：");
            textViewNum.setText(app.trade.loadNum + "吨");
            textViewTimeLabel.setText("装车时间：");
            textViewTime.setText(app.trade.loadTime);
        }
    }

    private void loadPhoto() {
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        // An empty photoUrl leaves the PhotoView with no image set at all, not even the fallback.
        if (photoUrl.length() > 0) {
            String url = CommonUtils.buildUrl(imageType, photoUrl);
            photoView.setTag(url);
            // load either returns a bitmap that can be shown now or null. The callback covers an
            // image that arrives later and scales it to the screen width the same way.
            Bitmap loaded = HDApplication.bitmapLoader.load(url, new BitmapLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    photoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth));
                }
            });
            // When load returned null, defaultBitmap is shown until the callback fires.
            Bitmap bitmap = defaultBitmap;
            if (loaded != null) {
                bitmap = loaded;
            }
            photoView.setImageBitmap(BitmapUtils.scaleBitmap(bitmap, HDApplication.screenWidth));
        }
    }

    private void initToolbar() {
        setupBackButton();
        setTitle(resources.getString(R.string.seeBill));
    }

    protected void initScreen() {
        initToolbar();
        bindInfoViews();
        loadPhoto();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_photo);
        loadIntentExtras();
        // Decoded before initScreen because loadPhoto falls back to it.
        defaultBitmap = BitmapFactory.decodeResource(resources, R.mipmap.defaultimg);
        initScreen();
    }
}
