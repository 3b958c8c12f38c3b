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

//记事本编辑框
public class NoteDialogFragment extends DialogFragment {

    /**
     * Receives the text as typed, possibly empty. isDeleted is true only when the delete button
     * was tapped.
     */
    public interface NoteCallback {
        void onSubmit(String value, boolean isDeleted);
    }

    private String text;
    private int editMode; //0-新增；1-修改
    private NoteCallback callback;

    /**
     * Must be called before showDialog, because onCreateView reads these fields.
     */
    public void setup(Context context, String text, int editMode, NoteCallback callback) {
        this.text = text;
        this.editMode = editMode;
        this.callback = callback;
    }

    public void showDialog(FragmentManager manager, String tag) {
        // The style must be set before show creates the dialog, or the title bar stays.
        setStyle(STYLE_NO_TITLE, 0);
        show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_note, container, false);
        final EditText noteEdit = (EditText) view.findViewById(R.id.et_note);
        noteEdit.setText(text);
        // Only an existing note can be deleted.
        view.findViewById(R.id.tv_delete).setVisibility(editMode == 1 ? View.VISIBLE : View.GONE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs.
                dismiss();
                // Cancel reports nothing. Delete also passes the current text.
                if (v.getId() != R.id.tv_cancel)
                    callback.onSubmit(noteEdit.getText().toString(), v.getId() == R.id.tv_delete);
            }
        };
        view.findViewById(R.id.tv_delete).setOnClickListener(listener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
        view.findViewById(R.id.tv_submit).setOnClickListener(listener);
        return view;
    }
}
