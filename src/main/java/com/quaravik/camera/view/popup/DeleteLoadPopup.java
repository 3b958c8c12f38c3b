package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class DeleteLoadPopup extends BottomPopup {

    public DeleteLoadPopup(Context context, View.OnClickListener listener) {
        // Both ll_delete_row and ll_clear go to the listener.
        super(context, R.layout.popup_delete_load, listener, R.id.ll_delete_row, R.id.ll_clear);
    }
}
