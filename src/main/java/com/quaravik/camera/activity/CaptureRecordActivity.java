/*
 * Lists intrusion capture records from the CaptureInfoDB table, newest first, and lets the user
 * view one image, delete one record or clear them all. Each onResume reloads the table and
 * refreshes the toolbar title, which shows a count, along with the visibility of the clear action.
 * Deleting removes both the image file at the record's path and its database row, then updates the
 * adapter and title.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import album.adapter.CaptureRecordAdapter;
import album.adapter.base.BaseListAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.CaptureInfoDB;
import com.quaravik.camera.util.CommonUtils;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CaptureRecordActivity extends BaseActivityForPrivacy {
    private ListView listView;
    private CaptureRecordAdapter adapter;
    private List<CaptureInfoDB> captureInfos;
    private int deletePosition;

    private void findById(){
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.clear_message);
        listView = (ListView) findViewById(R.id.lv_capture_record);
        // captureInfos has not been loaded yet at this point; onResume fills the adapter through
        // setList.
        adapter = new CaptureRecordAdapter(mContext,captureInfos);
        listView.setAdapter(adapter);
    }

    private void onClickListener(){
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A synthetic back press goes through onKeyDown, where the base class finishes the
                // activity because the repeat count is 0.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record is read from the adapter's current list, so the position matches what
                // is on screen.
                CaptureInfoDB info = adapter.getList().get(position);
                Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                Bundle extras = new Bundle();
                extras.putStringArray("intent_images", new String[]{info.getPath()});
                extras.putInt("intent_position", position);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        adapter.setOnItemChildClickListener(R.id.iv_del, new BaseListAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View parentV, View v, Integer position, Object values) {
                // The tapped position is kept in a field because the confirm callback runs later
                // and reads it from there.
                deletePosition = position;
                showDeleteDialog();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_record);
        findById();
        onClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ordering by id descending puts the newest record first; reloading on every resume picks
        // up records saved while this screen was hidden.
        captureInfos = DataSupport.order("id desc").find(CaptureInfoDB.class);
        // With at least one record the title shows the count and the clear action appears; an
        // empty table restores the plain title and hides the action.
        if(captureInfos.size() > 0){
            toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count, captureInfos.size()));
            toolbar_tv_right.setVisibility(View.VISIBLE);
        }else{
            toolbar_title.setText(R.string.intrusion_capture_record);
            toolbar_tv_right.setVisibility(View.GONE);
        }
        adapter.setList(captureInfos);
    }

    /**
     * 显示清空所有记录dialog
     *
     */
    private void showClearDialog() {
        AlertDialog.Builder dialogBuilder = CommonUtils.createAlertDialogBuilder(mContext);
        dialogBuilder.setMessage(R.string.dialog_clear_capture)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each listed file is deleted, then every row is removed in one call; a
                        // file that cannot be deleted stays on disk even though its row is gone.
                        for(CaptureInfoDB info:captureInfos){
                            File file = new File(info.getPath());
                            file.delete();
                        }
                        DataSupport.deleteAll(CaptureInfoDB.class);
                        // Passing null empties the adapter, while captureInfos keeps the old list
                        // until the next resume.
                        adapter.setList(null);
                        toolbar_title.setText(R.string.intrusion_capture_record);
                        toolbar_tv_right.setVisibility(View.GONE);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * 删除单个记录dialog
     *
     */
    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = CommonUtils.createAlertDialogBuilder(mContext);
        dialogBuilder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The record is fetched before it is removed, so its path and id belong to
                        // the row that was tapped.
                        CaptureInfoDB info = adapter.getList().get(deletePosition);
                        File file = new File(info.getPath());
                        file.delete();
                        // The row is deleted by its id, and only then is the item removed from the
                        // adapter.
                        DataSupport.delete(CaptureInfoDB.class,info.getID());
                        adapter.removeItem(deletePosition);
                        // The title follows the same count rule as onResume, based on
                        // captureInfos.
                        if(captureInfos.size() > 0){
                            toolbar_title.setText(getResources().getString(R.string.intrusion_capture_record_with_count, captureInfos.size()));
                            toolbar_tv_right.setVisibility(View.VISIBLE);
                        }else{
                            toolbar_title.setText(R.string.intrusion_capture_record);
                            toolbar_tv_right.setVisibility(View.GONE);
                        }

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }
}
