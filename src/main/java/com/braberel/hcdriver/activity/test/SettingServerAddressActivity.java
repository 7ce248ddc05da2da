/*
 * Lets the user replace the server base address at run time: the edit box starts with the current
 * ApiConfig.baseUrl, and OK stores the trimmed entry back into ApiConfig, rebuilds the derived
 * URLs and saves it under the "serverAddress" preference before closing the screen.
 */
package com.braberel.hcdriver.activity.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.storage.PrefUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import com.braberel.hcdriver.api.ApiConfig;

public class SettingServerAddressActivity extends SuperActivity {
    private EditText addressEdit;
    private Button okButton;

    private void bindViews() {
        addressEdit = (EditText)findViewById(R.id.editTextAddress);
        addressEdit.setText(ApiConfig.baseUrl);
        okButton = (Button)findViewById(R.id.buttonOk);
        okButton.setOnClickListener(this);
    }
    
    private void initTitleBar() {
        setupBackButton();
        setTitle("设置服务器地址");
    }
    
    private void saveServerAddress() {
        String serverAddress = addressEdit.getText().toString().trim();
        // Input that is blank after trimming stops here with a toast, so nothing below ever stores
        // an empty address.
        if (serverAddress.length() == 0) {
        	showToastMessage("服务器地址不能为空");
            return;
        }
        ApiConfig.baseUrl = serverAddress;
        // refreshUrls runs after the assignment so it sees the new base.
        ApiConfig.refreshUrls();
        PrefUtils.setPref(this, "serverAddress", serverAddress);
        showToastMessage("设置成功");
        finish();
    }
    
    protected void initScreen() {
        initTitleBar();
        bindViews();
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == okButton) {
            saveServerAddress();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_server_address);
        initScreen();
    }
}
