package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class UploadTypePopup extends BottomPopup {

    public UploadTypePopup(Context context, View.OnClickListener listener) {
        // All four upload rows go to the listener; cancel just closes.
        super(context, R.layout.popup_upload_type, listener, R.id.ll_upload_pic, R.id.ll_upload_video, R.id.ll_phone_shoot, R.id.ll_record_sound);
    }
}
