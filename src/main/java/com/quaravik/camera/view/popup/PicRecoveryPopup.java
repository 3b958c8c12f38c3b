package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class PicRecoveryPopup extends BottomPopup {

    public PicRecoveryPopup(Context context, View.OnClickListener listener) {
        // Only ll_recovery goes to the listener; cancel just closes.
        super(context, R.layout.popup_pic_recovery, listener, R.id.ll_recovery);
    }
}
