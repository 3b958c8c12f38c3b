package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class RecycleClearPopup extends BottomPopup {

    public RecycleClearPopup(Context context, View.OnClickListener listener) {
        // Only ll_clear goes to the listener; cancel just closes.
        super(context, R.layout.popup_recycle_clear, listener, R.id.ll_clear);
    }
}
