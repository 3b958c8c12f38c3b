/*
 * Lets the user pick one of fourteen launcher entries, each with its own name and icon, and makes
 * it the enabled one among StartActivity and the listed entries. onCreate builds the views and
 * wires the listeners. initAppList then fills appInfos and marks the entry whose class name
 * matches the stored "launcher_classname" preference. Clicking a row moves selectedIndex and
 * enables Save only when the row differs from savedIndex. Save disables StartActivity and every
 * listed entry, stores and enables the chosen one, then shows a dialog whose only button closes
 * the page.
 */
package com.quaravik.camera.activity;

import album.app.ui.adapter.AppNameAdapter;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaravik.camera.R;
import com.quaravik.camera.data.ChangeAppInfo;
import com.quaravik.camera.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangeAppnameActivity extends BaseActivityForPrivacy {
	private ListView listView;
	private AppNameAdapter adapter;
	private List<ChangeAppInfo> appInfos = new ArrayList<ChangeAppInfo>();
	/**
	 * savedIndex is the position of the entry stored in preferences, or -1 when no listed entry
	 * matches it. selectedIndex is the row currently picked and starts equal to savedIndex.
	 */
	private int savedIndex = -1;
	private int selectedIndex = -1;

	private void findById() {
		toolbar_title.setText(R.string.change_appname);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.save);
		// Save starts disabled and only a row click can enable it, which also sets selectedIndex
		// to a real position. So Save never runs with selectedIndex still at -1.
		toolbar_tv_right.setEnabled(false);
		toolbar_tv_right.setVisibility(View.VISIBLE);

		listView = (ListView) findViewById(R.id.lv_change_appname);
		// appInfos is still empty here; initAppList fills it after the listeners are set.
		adapter = new AppNameAdapter(mContext, appInfos);
		listView.setAdapter(adapter);
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back arrow goes through the same onKeyDown path as the hardware back key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});

		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disable every launcher entry, then enable only the chosen one
				CommonUtils.disableComponent(mContext, new ComponentName(mContext,
						"com.quaravik.camera.activity.StartActivity"));
				// The loop also disables the chosen entry, so enabling it must come after this
				// loop and not before.
				for (ChangeAppInfo info : appInfos) {
					CommonUtils.disableComponent(mContext, new ComponentName(mContext, info.getActivityClassName()));
				}

				// commit writes before returning, so the stored class name matches the enabled
				// entry when initAppList next computes savedIndex.
				mPreferences.edit()
						.putString("launcher_classname", appInfos.get(selectedIndex).getActivityClassName()).commit();
				CommonUtils.enableComponent(mContext,
						new ComponentName(mContext, appInfos.get(selectedIndex).getActivityClassName()));
				// The dialog cannot be cancelled, so the only way on is its confirm button, which
				// finishes this activity.
				showConfirmDialog();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				adapter.setSelectedPosition(selectedIndex);
				// Example: the stored entry is at row 3. Clicking row 3 disables Save, and
				// clicking row 5 enables it.
				if (selectedIndex == savedIndex) {
					toolbar_tv_right.setEnabled(false);
				} else {
					toolbar_tv_right.setEnabled(true);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_appname);
		findById();
		onClickListener();
		initAppList();
		// Sets the "change_app_click" flag to true every time this page is created.
		mPreferences.edit().putBoolean("change_app_click", true).commit();
	}

	private void initAppList() {
		// Each class name is getPackageName() plus ".activity.LuncherActivity" and a number from 1
		// to 14. Save stores and enables exactly this string.
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity", getResources()
				.getString(R.string.app_name1), R.mipmap.ic_launcher));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity2", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher2));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity3", getResources()
				.getString(R.string.app_name3), R.mipmap.ic_launcher3));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity4", getResources()
				.getString(R.string.app_name4), R.mipmap.ic_launcher4));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity5", getResources()
				.getString(R.string.app_name5), R.mipmap.ic_launcher5));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity6", getResources()
				.getString(R.string.app_name6), R.mipmap.ic_launcher6));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity7", getResources()
				.getString(R.string.app_name7), R.mipmap.ic_launcher7));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity8", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher8));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity9", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher9));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity10", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher10));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity11", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher11));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity12", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher12));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity13", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher13));
		appInfos.add(new ChangeAppInfo(getPackageName() + ".activity.LuncherActivity14", getResources()
				.getString(R.string.app_name2), R.mipmap.ic_launcher14));

		// If no entry's class name equals the stored value, the loop leaves savedIndex at -1 and
		// no row is marked.
		String savedClassName = mPreferences.getString("launcher_classname", "");
		for (int i=0; i<appInfos.size(); i++) {
			if (appInfos.get(i).getActivityClassName().equals(savedClassName)) {
				savedIndex = i;
				break;
			}
		}

		// The selection starts on the saved entry so the adapter highlights it. Because
		// selectedIndex equals savedIndex, Save stays disabled.
		selectedIndex = savedIndex;
		adapter.setSelectedPosition(selectedIndex);
	}

	/**
	 * Builds a non-cancellable message dialog. Its confirm button dismisses the dialog and then
	 * finishes the page.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_change_appname).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ChangeAppnameActivity.this.finish();
			}
		}).setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
