package com.quaravik.camera.view.popup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaravik.camera.R;

//留言输入框
public class ReplyDialogFragment extends DialogFragment {

    /**
     * Called only from submit, with the text as typed, which may be empty.
     */
    public interface ReplyCallback {
        void onSubmit(String value);
    }

    private String text;
    private ReplyCallback callback;

    /**
     * Must be called before showDialog, because onCreateView reads these fields.
     */
    public void setup(Context context, String text, ReplyCallback callback) {
        this.text = text;
        this.callback = callback;
    }

    public void showDialog(FragmentManager manager, String tag) {
        // The style must be set before show creates the dialog, or the title bar stays.
        setStyle(STYLE_NO_TITLE, 0);
        show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reply, container, false);
        final EditText replyEdit = (EditText) view.findViewById(R.id.et_reply);
        replyEdit.setText(text);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback gets the text.
                dismiss();
                callback.onSubmit(replyEdit.getText().toString());
            }
        });
        return view;
    }
}
