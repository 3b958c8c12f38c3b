/*
 * Lists the user's recycled photos or videos in a selectable grid, choosing the type from the
 * "intent_type" extra. The user can restore, delete or clear them through bottom popups that call
 * server endpoints. onCreate builds the views and adapter, refreshes the toolbar, attaches
 * listeners and then loads the list, so the adapter exists before any callback touches it. Grid
 * taps and the select-all button keep selectedCount in step with the items' selection flags, and
 * each popup gathers ids from those flags into selectedIds just before its request. After a
 * successful restore or delete the list is reloaded and the selection cleared.
 */
package com.quaravik.camera.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import album.adapter.PrivacyPicAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.view.popup.PicRecoveryPopup;
import com.quaravik.camera.view.popup.RecycleClearPopup;
import com.quaravik.camera.view.popup.RecycleDeletePopup;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PicRecoverActivity extends BaseActivityForPrivacy {

	private GridView gridView;
	private TextView selectAllButton;
	private TextView recoverButton;
	private TextView deleteButton;
	private List<FileInfo> fileList;
	private PrivacyPicAdapter adapter;
	private boolean allSelected;
	private PicRecoveryPopup recoverDialog;
	private RecycleDeletePopup deleteDialog;
	private RecycleClearPopup clearDialog;
	private int recycleType = 0;//0:photo,1:video
	/**
	 * Running number of selected items. Item taps change it by one and selectAll recomputes it. It
	 * sets the toolbar title and whether the action buttons are enabled.
	 */
	private int selectedCount = 0;
	/**
	 * Rebuilt from the adapter's items each time a popup action is confirmed, then read by
	 * restoreSelectedFiles and deleteSelectedFiles to build the id parameter.
	 */
	private List<Integer> selectedIds = new ArrayList<Integer>();

	private void findById() {
		toolbar_tv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.clear);
		selectAllButton = (TextView) findViewById(R.id.tv_select_all);
		recoverButton = (TextView) findViewById(R.id.tv_recovery);
		deleteButton = (TextView) findViewById(R.id.tv_delete);
		gridView = (GridView) findViewById(R.id.gv_pic_detail);
		adapter = new PrivacyPicAdapter(mContext, fileList, recycleType);
		adapter.setSelectMode(true);
		gridView.setAdapter(adapter);
	}

	private void onClickListener() {
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo fileInfo = adapter.getList().get(position);
				// Flips the tapped item and changes selectedCount by one. For example, with 4
				// items and 3 selected, selecting the last gives 4 == getCount(), so allSelected
				// becomes true and the button shows its unselect label.
				fileInfo.setSelect( !fileInfo.isSelect() );
				adapter.setItem(position, fileInfo);
				if(fileInfo.isSelect())
					selectedCount ++;
				else
					selectedCount --;
				refreshToolbarAndButtons();
				allSelected = (selectedCount == adapter.getCount());
				updateSelectAllButton();
			}
		});
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles first so that selectAll applies the new state. Turning it on marks every
				// item and sets selectedCount to the item count; turning it off clears every flag
				// and resets the count to 0.
				allSelected = !allSelected;
				updateSelectAllButton();
				selectAll();
				refreshToolbarAndButtons();
			}
		});
		recoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recoverDialog = new PicRecoveryPopup(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(recoverDialog != null){
							recoverDialog.dismiss();
						}
						// Only the ll_recovery view starts a restore, and any other click in the
						// popup just dismisses it. No request is sent when nothing is selected.
						if(v.getId() == R.id.ll_recovery){
							selectedIds.clear();
							for(FileInfo info : adapter.getList()){
								if(info.isSelect()){
									selectedIds.add(info.getFileID());
								}
							}
							if(selectedIds.size()>0)
								restoreSelectedFiles();
						}
					}
				});
				recoverDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog = new RecycleDeletePopup(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(deleteDialog!=null){
							deleteDialog.dismiss();
						}
						if(v.getId()==R.id.ll_delete){
							selectedIds.clear();
							for(FileInfo info : adapter.getList()){
								if(info.isSelect()){
									selectedIds.add(info.getFileID());
								}
							}
							if(selectedIds.size()>0)
								deleteSelectedFiles();
						}
					}
				});
				deleteDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDialog = new RecycleClearPopup(mContext, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(clearDialog != null){
							clearDialog.dismiss();
						}
						// Unlike delete, clearing ignores the selection flags and sends the id of
						// every listed item to the same delete request.
						if(v.getId() == R.id.ll_clear){
							selectedIds.clear();
							for(FileInfo info : adapter.getList()){
								selectedIds.add(info.getFileID());
							}
							if(selectedIds.size()>0)
								deleteSelectedFiles();
						}
					}
				});
				clearDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_recovery);
		recycleType = getIntent().getIntExtra("intent_type", 0);//0:photo,1:video
		findById();
		refreshToolbarAndButtons();
		onClickListener();
		loadRecycleFiles();
	}

	/**
	 * Sends the ids to the delete endpoint with the timestamp, user id, recycle type and a token
	 * made from the timestamp and user id. Callers run it only when selectedIds is non-empty,
	 * which the trailing-comma substring needs: ids 5 and 9 build "5,9," and are sent as "5,9".
	 */
	private void deleteSelectedFiles(){
		long ts = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer fileIds = new StringBuffer();
		for(Integer id : selectedIds){
			fileIds.append(id+",");
		}
		String ids = fileIds.substring(0, fileIds.length()-1);
		params.put("timestamp", ""+ts);
		params.put("userid", mUserId);
		params.put("type", ""+recycleType);
		params.put("id", ids);
		params.put("token", TokenUtil.makeToken(""+ts,mUserId));
		HttpUtil.request(mContext, "XMDelRecycle.ashx", params, new ResponseCallback() {
			@Override
			public void onResponse(String res) {
				try{
					// -999 marks an unparseable response and leads to the connection-error toast.
					// A response without "code" counts as success, because optInt falls back to 1.
					int code = -999;
					String des = "";
					try {
						JSONObject jsonObject = new JSONObject(res);
						code = jsonObject.optInt("code", 1);
						des = jsonObject.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(code>0){
						loadRecycleFiles();
						// Setting allSelected to true and then clicking select-all toggles it back
						// to false. This clears every flag, resets selectedCount to 0 and greys
						// out the action buttons.
						allSelected = true;
						selectAllButton.performClick();
					}else{
						if(code == -999){
							CommonUtils.showToastById(mContext, R.string.connct_error);
						}
					}
					// The server's des message is shown as a toast whether the call succeeded or
					// not.
					if(!TextUtils.isEmpty(des)){
						CommonUtils.showToast(mContext,des);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches the photo or video recycle list, choosing the endpoint by recycleType, and parses
	 * the "result" array into FileInfo objects. A parse failure leaves code at -999, so the grid
	 * is emptied.
	 */
	private void loadRecycleFiles(){
		long ts = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", ""+ts);
		params.put("userid", mUserId);
		params.put("token", TokenUtil.makeToken(""+ts,mUserId));
		String url = "DDXMGetPicRecycle.ashx";
		if(recycleType == 1){
			url = "DDXMGetVideoRecycle.ashx";
		}
		HttpUtil.request(mContext, url, params, new ResponseCallback() {
			@Override
			public void onResponse(String res) {
				try{
					int code = -999;
					try {
						JSONObject jsonObject = new JSONObject(res);
						code = jsonObject.optInt("code", 1);
						String result = jsonObject.optString("result");
						fileList = JSON.parseArray(result, FileInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(code>0){
						adapter.setList(fileList);
						// An empty list does not read as all selected.
						if(selectedCount > 0 && selectedCount == adapter.getCount()){
							allSelected = true;
						}else{
							allSelected = false;
						}
						updateSelectAllButton();
					}else{
						adapter.setList(null);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// The clear action in the toolbar shows only while the grid has items.
				if(adapter.getCount() > 0){
					toolbar_tv_right.setVisibility(View.VISIBLE);
				}else{
					toolbar_tv_right.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateSelectAllButton(){
		// setCompoundDrawables draws with the drawable's own bounds, so each branch sizes the icon
		// to its minimum before it is placed above the text.
		Drawable drawable = null;
		if(allSelected){
			selectAllButton.setText(R.string.unselect_all);
			drawable = mContext.getResources().getDrawable(R.drawable.ico_unall);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

		}else{
			selectAllButton.setText(R.string.select_all);
			drawable = mContext.getResources().getDrawable(R.drawable.ico_all);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}
		selectAllButton.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * For example, in photo mode with 3 items selected, the title is choose_pic_with_count
	 * formatted with 3 and both buttons are enabled at full opacity. At 0 the plain bin title
	 * returns, and the buttons are disabled, drawn at half alpha and in the lighter blue.
	 */
	private void refreshToolbarAndButtons(){
		if(recycleType == 0){
			if(selectedCount>0){
				toolbar_tv_left.setText(getResources().getString(R.string.choose_pic_with_count,selectedCount));
			}else{
				toolbar_tv_left.setText(R.string.pic_recycle_bin);
			}
		}else if(recycleType == 1){
			if(selectedCount>0){
				toolbar_tv_left.setText(getResources().getString(R.string.choose_video_with_count,selectedCount));
			}else{
				toolbar_tv_left.setText(R.string.video_recycle_bin);
			}
		}

		if(selectedCount>0){
			recoverButton.setEnabled(true);
			deleteButton.setEnabled(true);
			recoverButton.setTextColor(getResources().getColor(R.color.text_color_blue));
			deleteButton.setTextColor(getResources().getColor(R.color.text_color_blue));
			recoverButton.setAlpha(1);
			deleteButton.setAlpha(1);
		}else{
			recoverButton.setEnabled(false);
			deleteButton.setEnabled(false);
			recoverButton.setTextColor(getResources().getColor(R.color.text_color_blue_05));
			deleteButton.setTextColor(getResources().getColor(R.color.text_color_blue_05));
			recoverButton.setAlpha(0.5f);
			deleteButton.setAlpha(0.5f);
		}
	}

	/**
	 * Builds the same request as deleteSelectedFiles but sends it to the restore endpoint. On
	 * success it also sets PrivacyFolderActivity's static refresh flag for the current type.
	 */
	private void restoreSelectedFiles(){
		long ts = (new Date()).getTime();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer fileIds = new StringBuffer();
		for(Integer id : selectedIds){
			fileIds.append(id+",");
		}
		String ids = fileIds.substring(0, fileIds.length()-1);
		params.put("timestamp", ""+ts);
		params.put("userid", mUserId);
		params.put("type", ""+recycleType);
		params.put("id", ids);
		params.put("token", TokenUtil.makeToken(""+ts,mUserId));
		HttpUtil.request(mContext, "XMRestRecycle.ashx", params, new ResponseCallback() {
			@Override
			public void onResponse(String res) {
				try{
					int code = -999;
					long available = 0;
					String availableToken = "";
					String des = "";
					try {
						JSONObject jsonObject = new JSONObject(res);
						code = jsonObject.optInt("code", 1);
						des = jsonObject.optString("des");
						// If "result" is missing, optJSONObject returns null and the
						// NullPointerException is caught here. By then code and des were already
						// read, so available stays 0.
						available = jsonObject.optJSONObject("result").optLong("Available");
						availableToken = jsonObject.optJSONObject("result").optString("AvailableToken");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(code>0){
						loadRecycleFiles();
						allSelected = true;
						selectAllButton.performClick();
						if(recycleType == 0){
							PrivacyFolderActivity.picNeedRefresh = true;
						}else if(recycleType == 1){
							PrivacyFolderActivity.videoNeedRefresh = true;
						}
						// The available value is written to the local UserInfo row only when a
						// token made from the user id and that value matches the server's
						// AvailableToken. Here the user id comes first, while the request tokens
						// put the timestamp first.
						String token = TokenUtil.makeToken(mUserId, available+"");
						if(token.equals(availableToken)){
							UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
							userInfo.setAvailable(available);
							userInfo.update(userInfo.getID());
						}
					}else{
						if(code == -999){
							CommonUtils.showToastById(mContext, R.string.connct_error);
						}
					}
					if(!TextUtils.isEmpty(des)){
						CommonUtils.showToast(mContext,des);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Applies allSelected to every item and recounts selectedCount, then hands the same list back
	 * so the grid redraws.
	 */
	private void selectAll(){
		List<FileInfo> infos = adapter.getList();
		selectedCount = 0;
		for(FileInfo info : infos){
			info.setSelect(allSelected);
			if(allSelected)
				selectedCount ++;
		}
		adapter.setList(infos);
	}

}
