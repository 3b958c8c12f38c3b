package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class DownloadPopup extends BottomPopup {

    public DownloadPopup(Context context, View.OnClickListener listener) {
        // Both ll_download_to_app and ll_download_album go to the listener.
        super(context, R.layout.popup_download, listener, R.id.ll_download_to_app, R.id.ll_download_album);
    }
}
