package com.quaravik.camera.view.popup;

import android.content.Context;
import android.view.View;

import com.quaravik.camera.R;

public class FolderOperationPopup extends BottomPopup {

    /**
     * Any isDefault other than 1 keeps all three rows, including delete.
     */
    public FolderOperationPopup(Context context, int isDefault, View.OnClickListener listener) {
        super(context, R.layout.popup_folder_operation, listener,
                R.id.ll_folder_pic, R.id.ll_edit_foldername, R.id.ll_folder_delete);
        // The default folder (isDefault 1) is where uploads fall back to, so it offers no delete.
        if (isDefault == 1)
            getContentView().findViewById(R.id.ll_folder_delete).setVisibility(View.GONE);
    }
}
