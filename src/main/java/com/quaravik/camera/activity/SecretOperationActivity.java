package com.quaravik.camera.activity;

import android.os.Bundle;
import android.view.View;

import com.quaravik.camera.R;

/**
 * The secret operations page of the camera tab: how to open and hide the private side.
 */
public class SecretOperationActivity extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_operation);
        // The left toolbar icon only closes this page.
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
