/*
 * Lists the user's folders fetched from a server and returns the tapped folder's id and name to
 * the calling activity. onCreate reads the folder type from "intent_type", sets up the views and
 * listeners, then calls loadFolders, which posts a signed request and refills the adapter from the
 * JSON "result" array. The toolbar folder icon opens a dialog whose confirm button stores the
 * typed name in folderName and calls addFolder. addFolder posts that name and reloads the list on
 * success. Both requests send the same timestamp, userid, type and token parameters and read the
 * reply's code the same way.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import album.adapter.PrivacyFolderAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.FolderInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFolderActivity extends BaseActivityForPrivacy {
	private ListView listView;
	/**
	 * folders is null until a response is parsed; the adapter is created with it in findById.
	 */
	private List<FolderInfo> folders;
	private PrivacyFolderAdapter adapter;
	private AlertDialog dialog;
	private String folderName;
	/**
	 * Sent as "type" with every request. It stays 0 when the caller passes no "intent_type".
	 */
	private int type = 0;

	private void findById() {
		toolbar_tv_left.setVisibility(View.VISIBLE);
		toolbar_iv_right.setImageResource(R.drawable.ico_folder);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_folder);
		adapter = new PrivacyFolderAdapter(mContext, folders);
		listView.setAdapter(adapter);
		toolbar_title.setText(R.string.choose_folder);
	}

	private void onClickListener() {
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});

		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddFolderDialog();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter's list rather than the folders field, so the position
				// matches the rows on screen.
				FolderInfo folderInfo = adapter.getList().get(position);
				Intent data = new Intent();
				data.putExtra("intent_folderid", folderInfo.getFolderID());
				data.putExtra("intent_foldername", folderInfo.getFolderName());
				// The caller receives RESULT_OK with the "intent_folderid" and "intent_foldername"
				// extras.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_folder);
		type = getIntent().getIntExtra("intent_type", 0);
		findById();
		onClickListener();
		loadFolders();
	}

	private void addFolder() {
		// The token is made from the same timestamp string that is sent as "timestamp", so both
		// must come from this one value.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", type + "");
		params.put("foldername", folderName);
		params.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		HttpUtil.request(mContext, "XMAddFolder.ashx", params, new ResponseCallback() {

			@Override
			public void onResponse(String response) {
				try {
					// -999 marks a response that could not be parsed
					int code = -999;
					String des = "";
					try {
						JSONObject object = new JSONObject(response);
						// Code handling: valid JSON without "code" counts as 1, which is success.
						// An unparseable reply leaves -999 and shows the connection-error toast.
						// Any other value of 0 or less shows "des" only when it is non-empty; for
						// example, -1 with an empty des shows nothing.
						code = object.optInt("code", 1);
						des = object.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						// On success the whole list is fetched again rather than the new folder
						// being added locally.
						loadFolders();
					} else if (code == -999) {
						CommonUtils.showToastById(mContext, R.string.connct_error);
					} else {
						if (!TextUtils.isEmpty(des)) {
							CommonUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadFolders() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", type + "");
		params.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		HttpUtil.request(mContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {

			@Override
			public void onResponse(String response) {
				try {
					int code = -999;
					String des = "";
					try {
						JSONObject object = new JSONObject(response);
						// A reply without "code" counts as success (1), as in addFolder.
						code = object.optInt("code", 1);
						des = object.optString("des");
						String result = object.optString("result");
						// This catch is Exception, so a fastjson failure while parsing "result" is
						// caught here as well as a JSONObject failure.
						folders = JSON.parseArray(result, FolderInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (code > 0) {
						// Replaces the adapter's rows with the newly parsed list.
						adapter.setList(folders);
					} else if (code == -999) {
						CommonUtils.showToastById(mContext, R.string.connct_error);
					} else {
						if (!TextUtils.isEmpty(des)) {
							CommonUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Builds a non-cancellable dialog from view_custom_dlg. Its confirm button stays disabled and
	 * gray until the text holds a non-whitespace character.
	 */
	private void showAddFolderDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);

		View parentView = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
		builder.setView(parentView);
		builder.setCancelable(false);
		final TextView title = (TextView) parentView.findViewById(R.id.tv_title);
		final EditText editText = (EditText) parentView.findViewById(R.id.et);
		final TextView cancelButton = (TextView) parentView.findViewById(R.id.tv_cancel);
		final TextView confirmButton = (TextView) parentView.findViewById(R.id.tv_confirm);
		confirmButton.setEnabled(false);
		confirmButton.setTextColor(getResources().getColor(R.color.text_color_gray));

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed only for this check: "   " keeps confirm disabled, while " a
				// " enables it.
				if (TextUtils.isEmpty(s.toString().trim())) {
					confirmButton.setEnabled(false);
					confirmButton.setTextColor(getResources().getColor(R.color.text_color_gray));
				} else {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(R.color.main_text_color));
				}
			}
		});

		title.setText(R.string.add_folder);
		editText.setHint(R.string.add_folder_hint);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The untrimmed text is stored, so leading and trailing spaces are sent to the
				// server.
				folderName = editText.getText().toString();
				// addFolder only starts the request; the dialog is dismissed without waiting for
				// the reply.
				addFolder();
				dialog.dismiss();
			}
		});
		// The dialog field is assigned here, before show, because the cancel and confirm handlers
		// above dismiss it through this field.
		dialog = builder.create();
		dialog.show();
		CommonUtils.showKeyboard(editText);
	}
}
