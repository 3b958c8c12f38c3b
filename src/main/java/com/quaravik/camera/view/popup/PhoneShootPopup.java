package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class PhoneShootPopup extends BottomPopup {

    public PhoneShootPopup(Context context, View.OnClickListener listener) {
        // Both ll_take_pic and ll_take_video go to the listener.
        super(context, R.layout.popup_phone_shoot, listener, R.id.ll_take_pic, R.id.ll_take_video);
    }
}
