package com.quaravik.camera.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quaravik.camera.R;

/**
 * A menu shown at the bottom of the screen: inflates its layout, passes clicks on the given rows
 * to the caller's listener; the cancel row (ll_cancel) only closes it.
 */
abstract class BottomPopup extends PopupWindow {

    /**
     * Each click id and ll_cancel must exist in the layout, or findViewById returns null and this
     * constructor throws.
     */
    BottomPopup(Context context, int layoutId, View.OnClickListener listener, int... clickIds) {
        // Focusable (true), so the popup takes key focus while shown.
        super(LayoutInflater.from(context).inflate(layoutId, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // These rows do not dismiss the popup; the caller's listener decides that.
        for (int id : clickIds)
            getContentView().findViewById(id).setOnClickListener(listener);
        getContentView().findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A background lets a touch outside the menu close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
