package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class RecycleBinPopup extends BottomPopup {

    public RecycleBinPopup(Context context, View.OnClickListener listener) {
        // Both ll_pic_recycle_bin and ll_video_recycle_bin go to the listener.
        super(context, R.layout.popup_recycle_bin, listener, R.id.ll_pic_recycle_bin, R.id.ll_video_recycle_bin);
    }
}
