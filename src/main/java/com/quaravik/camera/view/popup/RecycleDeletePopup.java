package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class RecycleDeletePopup extends BottomPopup {

    public RecycleDeletePopup(Context context, View.OnClickListener listener) {
        // Only ll_delete goes to the listener; cancel just closes.
        super(context, R.layout.popup_recycle_delete, listener, R.id.ll_delete);
    }
}
