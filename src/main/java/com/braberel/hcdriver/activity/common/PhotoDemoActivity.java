/*
 * Shows a centered, full-width pop-up explaining how to photograph one kind of document or the
 * vehicle, chosen by the integer extra "type". onCreate sets the layout and window size, stores
 * that type in photoType, then initScreen calls showSample, which sizes the sample image, fills
 * the title and picture and reveals one hint layout. The OK button closes the screen.
 */
package com.braberel.hcdriver.activity.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braberel.hcdriver.HDApplication;
import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

/**
 * 图片采集说明
 */
public class PhotoDemoActivity extends SuperActivity {

    // 图片样板类型
    private int photoType;
    /**
     * Assigned in showSample; onClick compares the clicked view to it by identity, so it must be
     * set before any click arrives.
     */
    private Button okButton;

    /**
     * 显示样板信息
     */
    private void showSample() {
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        ImageView imageViewImg = (ImageView) findViewById(R.id.imageViewImg);
        LinearLayout layoutType0 = (LinearLayout) findViewById(R.id.layoutType0);
        LinearLayout layoutType2 = (LinearLayout) findViewById(R.id.layoutType2);
        LinearLayout layoutType3 = (LinearLayout) findViewById(R.id.layoutType3);
        LinearLayout layoutType4 = (LinearLayout) findViewById(R.id.layoutType4);
        LinearLayout layoutType5 = (LinearLayout) findViewById(R.id.layoutType5);

        // 设置图片显示区域
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageViewImg.getLayoutParams();
        // Half the screen width held by HDApplication, with height two thirds of that (a 3:2 box);
        // a width of 1080 gives 540 by 360, and integer division drops remainders.
        params.width = HDApplication.screenWidth / 2;
        params.height = params.width * 2 / 3;
        imageViewImg.setLayoutParams(params);

        // 显示内容
        switch (photoType) {
            // Types 0 and 1 show layoutType5, type 2 shows layoutType3 and types 3 to 6 show
            // layoutType0; any other value matches no case, so title, image and hint layouts stay
            // as the layout file defines them.
            case 0: // 身份证
                textViewTitle.setText("身份证正面上传示例");
                imageViewImg.setImageResource(R.mipmap.photo0);
                layoutType5.setVisibility(View.VISIBLE);
                break;
            case 1: // 身份证
                textViewTitle.setText("身份证背面上传示例");
                imageViewImg.setImageResource(R.mipmap.photo1);
                layoutType5.setVisibility(View.VISIBLE);
                break;
            case 2: // 车辆
                textViewTitle.setText("车辆前45°照上传示例");
                imageViewImg.setImageResource(R.mipmap.photo2);
                layoutType3.setVisibility(View.VISIBLE);
                break;
            case 3: // 驾驶证
                textViewTitle.setText("驾驶证上传示例");
                imageViewImg.setImageResource(R.mipmap.photo3);
                layoutType0.setVisibility(View.VISIBLE);
                break;
            case 4: // 行驶证正本
                textViewTitle.setText("行驶证正本上传示例");
                imageViewImg.setImageResource(R.mipmap.photo4);
                layoutType0.setVisibility(View.VISIBLE);
                break;
            case 5: // 行驶证副本
                textViewTitle.setText("行驶证副本上传示例");
                imageViewImg.setImageResource(R.mipmap.photo5);
                layoutType0.setVisibility(View.VISIBLE);
                break;
            case 6: // 从业资格证
                textViewTitle.setText("从业资格证上传示例");
                imageViewImg.setImageResource(R.mipmap.photo6);
                layoutType0.setVisibility(View.VISIBLE);
                break;
        }

        okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(this);
    }


    protected void initScreen() {
        showSample();
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Other clicks are left to the inherited handling in super.onClick.
        if (view == okButton) {
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_demo);

        // 设置弹窗布局
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With the setLayout call above, the window spans the screen width, takes only the height
        // its content needs and sits in the middle, so the screen looks like a dialog.
        getWindow().setGravity(Gravity.CENTER);

        // 图片样板类型
        photoType = getIntent().getIntExtra("type", 0);

        // Must follow setContentView and the read of photoType, because showSample looks up views
        // in this layout and switches on that type.
        initScreen();
    }

}
