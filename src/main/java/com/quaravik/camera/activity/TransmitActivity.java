/*
 * Shows the transfer list screen in two sections: rows of the LitePal table LoadInfoForDB whose
 * status is not 6 (still loading), and rows whose status is 6 (completed). onCreate registers a
 * local broadcast receiver. findById then queries both lists into their adapters and sets panel
 * visibility, and onClickListener wires the delete, clear, open, pause and resume actions. User
 * actions first write the new status to the database, then start UploadService or DownloadService
 * with an "intent_load_pause" extra. Broadcasts with "intent_broadcast" 0, 1 or 2 reload the
 * loading list, refresh one row, or reload both lists. The handlers and the dialogs they open
 * share the fields selectedPosition, allPaused and spaceType.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import album.adapter.LoadListAdapter;
import album.adapter.base.BaseListAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.service.DownloadService;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.view.jcvideoplayer.FullScreenActivity;
import com.quaravik.camera.view.popup.DeleteLoadPopup;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 传输列表界面，包括上传/下载完成列表和正在上传/下载列表
 */
public class TransmitActivity extends BaseActivityForPrivacy
{
	private LinearLayout loadingPanel;
	private LinearLayout completePanel;
	private TextView completeCountText;
	private TextView loadingCountText;
	private TextView pauseText;
	private TextView completeClearText;
	private ScrollView transmitScroll;
	private TextView spaceNotEnoughText;
	private View separateView;

	private ListView loadList;
	private ListView completeList;
	/**
	 * Reassigned together with loadAdapter.setList on broadcast types 0 and 2; indexOfInfo and the
	 * single-row broadcast search and patch this list, then ask the adapter to redraw that row.
	 */
	private List<LoadInfoForDB> loadInfos;
	private List<LoadInfoForDB> completeInfos;

	private LoadListAdapter loadAdapter;
	private LoadListAdapter completeAdapter;
	private BroadcastReceiver receiver;

	/**
	 * True when no loading row has status 1 or 2, as recomputed by updatePauseButton; the pause
	 * button's click reads it to choose between pausing everything and resuming everything.
	 */
	private boolean allPaused;
	/**
	 * Row index of the last long-pressed or pause-tapped item in either list; the delete dialog
	 * and the popup read it later, so it belongs to whichever list was pressed last.
	 */
	private int selectedPosition;
	private AlertDialog spaceDialog;// 空间不足提示
	/**
	 * Read from preferences in each onResume (default -1) and overwritten by type-1 broadcasts
	 * carrying "intent_space_type"; the value 1 blocks opening upload rows that are not in status
	 * 2.
	 */
	private int spaceType;

	private DeleteLoadPopup popupMenu;

	/**
	 * Static, so any code can set it while this activity is in the background; onResume reloads
	 * the completed list and clears it.
	 */
	public static boolean needsRefresh;// 为true时在onResume中重新加载已完成列表

	/**
	 * 查找控件并初始化
	 */
	private void findById()
	{
		toolbar_title.setText(R.string.transmission_list);
		transmitScroll = (ScrollView) findViewById(R.id.sv_transmit);
		loadingPanel = (LinearLayout) findViewById(R.id.ll_loading_panel);
		completePanel = (LinearLayout) findViewById(R.id.ll_complete_panel);
		completeCountText = (TextView) findViewById(R.id.tv_complete_with_count);
		loadingCountText = (TextView) findViewById(R.id.tv_loading_with_count);
		pauseText = (TextView) findViewById(R.id.tv_loading_pause);
		completeClearText = (TextView) findViewById(R.id.tv_complete_clear);
		spaceNotEnoughText = (TextView) findViewById(R.id.tv_upload_space_no_enough);
		separateView = findViewById(R.id.view_separate);

		loadList = (ListView) findViewById(R.id.lv_load);
		completeList = (ListView) findViewById(R.id.lv_complete);

		// The two queries split on status 6, so each database row appears in exactly one of the
		// two lists.
		loadInfos = queryLoadingInfos();
		completeInfos = queryCompletedInfos();
		loadAdapter = new LoadListAdapter(mContext, loadInfos);
		completeAdapter = new LoadListAdapter(mContext, completeInfos);

		loadList.setAdapter(loadAdapter);
		completeList.setAdapter(completeAdapter);

		// An empty section is hidden instead of being shown with a zero count; the pause button
		// text is only computed when loading rows exist.
		if (loadInfos.size() > 0)
		{
			loadingPanel.setVisibility(View.VISIBLE);
			loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadInfos.size()));
			updatePauseButton();
		} else
			// 正在传输文件组无内容不显示该组内容
			loadingPanel.setVisibility(View.GONE);

		if (completeInfos.size() > 0)
		{
			completePanel.setVisibility(View.VISIBLE);
			completeCountText.setText(getResources().getString(R.string.complete_with_count, completeInfos.size()));
		} else
			// 已经传输文件组无内容不显示该组内容
			completePanel.setVisibility(View.GONE);

	}

	private void onClickListener()
	{
		// 清空已完成列表
		completeClearText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showClearAllDialog();

			}
		});

		// 删除已完成项
		completeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the position is stored here; the row is removed later, when the confirm
				// button of showDeleteDialog is pressed.
				selectedPosition = position;
				showDeleteDialog();
				return true;
			}
		});

		// 弹出删除和清空正在传输列表的菜单
		loadList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectedPosition = position;
				popupMenu = new DeleteLoadPopup(MainTabActivity.getInstance(), new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// The popup is closed first, whichever of its two rows was tapped.
						if (popupMenu != null)
							popupMenu.dismiss();
						switch (v.getId())
						{
							case R.id.ll_delete_row:
							{
								// Deleting a single row: a row in status 2 is first paused through
								// its service with "intent_load_pause" 1, then the database row
								// and the encrypted file are removed, and the file at getFilePath
								// is removed only when isMustDelLocalPath is true.
								LoadInfoForDB loadInfo = loadAdapter.getList().get(selectedPosition);
								// 如果正在传输，先通知服务暂停
								if (loadInfo.getStatus() == 2)
								{
									if (loadInfo.getLoadType() == 1)
									{
										Intent intent = new Intent(mContext, UploadService.class);
										intent.putExtra("intent_load_pause", 1);
										CommonUtils.startServiceCompat(mContext, intent);
									} else if (loadInfo.getLoadType() == 2)
									{
										Intent intent = new Intent(mContext, DownloadService.class);
										intent.putExtra("intent_load_pause", 1);
										CommonUtils.startServiceCompat(mContext, intent);
									}
								}
								DataSupport.delete(LoadInfoForDB.class, loadInfo.getId());
								if (new File(loadInfo.getFileEncryptPath()).exists())
									new File(loadInfo.getFileEncryptPath()).delete();
								if (loadInfo.isMustDelLocalPath())
									new File(loadInfo.getFilePath()).delete();

								// After removal the count label follows the adapter; when the last
								// row goes, the space hint bar is also hidden and the separator
								// restored, matching onResume's no-hint branch.
								loadAdapter.removeItem(selectedPosition);
								if (loadAdapter.getCount() > 0)
								{
									loadingPanel.setVisibility(View.VISIBLE);
									loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadAdapter.getCount()));
								} else
								{
									loadingPanel.setVisibility(View.GONE);
									spaceNotEnoughText.setVisibility(View.GONE);
									separateView.setVisibility(View.VISIBLE);
								}

								// The tab's red tip gets the remaining loading count; the static
								// instance may be null, hence the check.
								if (MainTabActivity.getInstance() != null)
									MainTabActivity.getInstance().updateRedTip(loadAdapter.getCount());
								break;
							}
							case R.id.ll_clear:
							{
								// 通知上传和下载服务全部暂停
								Intent intent = new Intent(mContext, UploadService.class);
								// Value 2 asks each service to pause all of its items, before
								// their rows and files are deleted in the loop below.
								intent.putExtra("intent_load_pause", 2);
								CommonUtils.startServiceCompat(mContext, intent);
								Intent intent1 = new Intent(mContext, DownloadService.class);
								intent1.putExtra("intent_load_pause", 2);
								CommonUtils.startServiceCompat(mContext, intent1);

								for (LoadInfoForDB load : loadAdapter.getList())
								{
									DataSupport.delete(LoadInfoForDB.class, load.getId());
									if (new File(load.getFileEncryptPath()).exists())
										new File(load.getFileEncryptPath()).delete();
									if (load.isMustDelLocalPath())
										new File(load.getFilePath()).delete();
								}

								loadAdapter.setList(null);// 清空列表
								if (loadAdapter.getCount() > 0)
								{
									loadingPanel.setVisibility(View.VISIBLE);
									loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadAdapter.getCount()));
								} else
								{
									loadingPanel.setVisibility(View.GONE);
									spaceNotEnoughText.setVisibility(View.GONE);
									separateView.setVisibility(View.VISIBLE);
								}

								if (MainTabActivity.getInstance() != null)
									MainTabActivity.getInstance().updateRedTip(loadAdapter.getCount());
								break;
							}
						}
					}
				});
				popupMenu.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				return true;
			}
		});

		// 加载中列表事件
		loadList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Checks run in order: a space block, then a missing image file, then the media
				// type. Example: spaceType 1 with an upload row in status 3 shows the space
				// dialog, while the same row in status 2 goes on to be opened.
				LoadInfoForDB loadInfo = loadAdapter.getList().get(position);
				// 空间不足时，未在上传中的上传项弹出提示
				if (spaceType == 1 && loadInfo.getLoadType() == 1 && loadInfo.getStatus() != 2)
				{
					showSpaceNotEnoughDialog();
					return;
				}

				// A missing local file ends the tap only for images (picType 0); videos fall
				// through to the network branches below.
				if (loadInfo.getPicType() == 0 && !new File(loadInfo.getFilePath()).exists())
					return;

				if (loadInfo.getPicType() == 0)// 图片
				{
					Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArray("intent_images", new String[] { loadInfo.getFilePath() });
					bundle.putInt("intent_folderid", loadInfo.getFolderID());
					bundle.putIntArray("intent_fileids", new int[] { loadInfo.getFileID() });

					intent.putExtras(bundle);
					startActivity(intent);
				} else if (loadInfo.getPicType() == 1 || loadInfo.getPicType() == 2)// 视频
				{
					String localUri = loadInfo.getFilePath();
					if (localUri == null)
						return;
					if (new File(localUri).exists())
						FullScreenActivity.startFullScreen(mContext, "file://" + localUri, "file://" + localUri, loadInfo.getFileName());
					// 本地不存在且路径含"DD."时不播放
					else if (localUri.contains("DD."))
						return;
					else if (!CommonUtils.isNetworkAvailable(mContext))
					{
						CommonUtils.showNoNetworkDialog(mContext);
						return;
					} else
						FullScreenActivity.startFullScreen(mContext, localUri, localUri, loadInfo.getFileName());// 有网络才会走到这一步
				}
			}

		});

		// 完成列表图片查看事件
		completeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a completed row is blocked when the preference under vipExpireKey is 1
				// (default 0), reusing the space dialog.
				if (mPreferences.getInt(AppConfig.vipExpireKey, 0) == 1)
				{
					showSpaceNotEnoughDialog();
					return;
				}

				LoadInfoForDB loadInfo = completeAdapter.getList().get(position);

				// For completed rows a missing local file silently ends the tap for both images
				// and videos.
				if (!new File(loadInfo.getFilePath()).exists())
					return;

				if (loadInfo.getPicType() == 0)// 图片
				{
					Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArray("intent_images", new String[] { loadInfo.getFilePath() });
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (loadInfo.getPicType() == 1 || loadInfo.getPicType() == 2)// 视频
					FullScreenActivity.startFullScreen(mContext, "file://" + loadInfo.getFilePath(), "file://" + loadInfo.getFilePath(), loadInfo.getFileName());
			}
		});

		// 暂停或继续事件，根据按钮的值判断
		pauseText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Pausing all: rows in status 1 or 2 are saved as status 3 with an empty speed,
				// other statuses are left alone, then both services get "intent_load_pause" 2 and
				// the list is redrawn.
				if (!allPaused)
				{
					allPaused = true;
					Intent uploadIntent = new Intent(mContext, UploadService.class);
					Intent downloadIntent = new Intent(mContext, DownloadService.class);
					pauseText.setText(R.string.load_continue);

					uploadIntent.putExtra("intent_load_pause", 2);
					downloadIntent.putExtra("intent_load_pause", 2);

					for (LoadInfoForDB loadInfo : loadAdapter.getList())
					{
						if (loadInfo.getStatus() == 2 || loadInfo.getStatus() == 1)
						{
							loadInfo.setStatus(3);
							loadInfo.setUploadSpeed("");
							loadInfo.update(loadInfo.getId());
						}
					}
					CommonUtils.startServiceCompat(mContext, uploadIntent);
					CommonUtils.startServiceCompat(mContext, downloadIntent);
					loadAdapter.notifyDataSetChanged();
				} else
				{
					// Resuming all needs a network first; on mobile data it asks once, unless
					// AppConfig.enabled is already true.
					if (!CommonUtils.isNetworkAvailable(mContext))
						CommonUtils.showNoNetworkDialog(mContext);
					else if (!CommonUtils.isWifiConnected(mContext) && !AppConfig.enabled)// 非wifi且尚未允许时先提示
						showNoWifiDialogForAll();
					else
						resumeAll();
				}
			}
		});

		loadAdapter.setOnItemChildClickListener(R.id.fl_pause_panel, new BaseListAdapter.OnItemChildClickListener()
		{
			@Override
			public void onItemChildClick(View itemView, View child, Integer position, Object item)
			{
				// A tap can refer to a position the list no longer has after a reload or removal;
				// such a tap is ignored.
				if (loadAdapter.getList().size() <= position)
					return;
				selectedPosition = position;

				final LoadInfoForDB loadInfo = loadAdapter.getList().get(selectedPosition);
				if (loadInfo.getStatus() == 1 || loadInfo.getStatus() == 2)
				{
					// The old status is kept because setStatus(3) overwrites it, and only a row
					// that was in status 2 needs its service told to pause.
					final int status = loadInfo.getStatus();
					Intent intent = new Intent();
					if (loadInfo.getLoadType() == 1)
						intent.setClass(mContext, UploadService.class);
					else if (loadInfo.getLoadType() == 2)
						intent.setClass(mContext, DownloadService.class);
					loadInfo.setStatus(3);
					loadInfo.setUploadSpeed("");

					intent.putExtra("intent_load_pause", 1);// 区分单个和全部上传/下载
					// The service call, the redraw and the button update happen only when the
					// database update changed a row.
					if (loadInfo.update(loadInfo.getId()) > 0)
					{
						if (status == 2)
							CommonUtils.startServiceCompat(mContext, intent);// 传输中才需通知服务暂停
						loadAdapter.notifyDataSetChanged();
						updatePauseButton();
					}
				}

				else if (loadInfo.getStatus() == 3 || loadInfo.getStatus() == 4)
				{
					if (!CommonUtils.isNetworkAvailable(mContext))
						CommonUtils.showNoNetworkDialog(mContext);
					else if (!CommonUtils.isWifiConnected(mContext) && !AppConfig.enabled)// 非wifi且尚未允许时先提示
						showNoWifiDialogForOne(loadInfo);
					else
						resumeOne(loadInfo);
				}
			}
		});

		spaceNotEnoughText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The hint bar opens the VIP center with "intent_buy_type" 1, while the space
				// dialog's button opens it with no extra.
				Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
				intent.putExtra("intent_buy_type", 1);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmit);

		// 注册广播
		receiver = new TransmitReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quaravik.camera .load");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);

		findById();
		onClickListener();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// needsRefresh reloads only the completed list; the loading list is kept up to date by the
		// broadcasts.
		if (needsRefresh)
		{
			completeInfos = queryCompletedInfos();
			completeAdapter.setList(completeInfos);

			if (completeInfos.size() > 0)
			{
				completePanel.setVisibility(View.VISIBLE);
				completeCountText.setText(getResources().getString(R.string.complete_with_count, completeInfos.size()));
			} else
				// 已经传输文件组无内容不显示该组内容
				completePanel.setVisibility(View.GONE);

			needsRefresh = false;
		}

		// The hint bar shows only when spaceType is 1 and at least one upload row (loadtype 1) is
		// not yet in status 6.
		spaceType = mPreferences.getInt(AppConfig.spaceTypeKey, -1);// 每次都刷新
		if (spaceType == 1 && queryUploadInfos().size() > 0)// 空间不足且还有未完成的上传项时才显示提示
		{
			spaceNotEnoughText.setVisibility(View.VISIBLE);
			separateView.setVisibility(View.GONE);
		} else
		{
			spaceNotEnoughText.setVisibility(View.GONE);
			separateView.setVisibility(View.VISIBLE);
		}
	}

	// 查询数据库的已完成的传输项
	private List<LoadInfoForDB> queryCompletedInfos()
	{
		// Newest completed rows come first (id descending); the loading query has no order clause.
		return DataSupport.order("id desc").where("status = ?", "6").find(LoadInfoForDB.class);
	}

	// 查询数据库的加载中传输项
	private List<LoadInfoForDB> queryLoadingInfos()
	{
		return DataSupport.where("status <> ?", "6").find(LoadInfoForDB.class);
	}

	// 查询数据库的上传中传输项，用于确定当前状态是否需要提示空间不足的蒙版
	private List<LoadInfoForDB> queryUploadInfos()
	{
		return DataSupport.where("loadtype = ? and status <> ?", "1", "6").find(LoadInfoForDB.class);
	}

	/**
	 * 清空已完成列表警告对话框
	 */
	private void showClearAllDialog()
	{
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_clear_all).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// 清空数据库已完成项
				DataSupport.deleteAll(LoadInfoForDB.class, " status = ?", "6");
				completeAdapter.setList(null);
				completePanel.setVisibility(View.GONE);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 删除已完成项警告对话框
	 */
	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_delete).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// 从数据库删除该项
				LoadInfoForDB loadInfo = completeAdapter.getList().get(selectedPosition);
				DataSupport.delete(LoadInfoForDB.class, loadInfo.getId());
				completeAdapter.removeItem(selectedPosition);

				if (completeAdapter.getCount() > 0)
				{
					completePanel.setVisibility(View.VISIBLE);
					completeCountText.setText(getResources().getString(R.string.complete_with_count, completeAdapter.getCount()));
				} else
					// 已经传输文件组无内容不显示该组内容
					completePanel.setVisibility(View.GONE);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 存储空间不足对话框
	 */
	private void showSpaceNotEnoughDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
		builder.setView(view);
		builder.setCancelable(false);

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm1);
		ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
		LinearLayout ll_prompt_panel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);
		ViewGroup.LayoutParams params = ll_prompt_panel.getLayoutParams();
		// The prompt panel is sized from the screen, e.g. 1920 by 1080 gives 1280 high and 810
		// wide.
		params.height = CommonUtils.getScreenHeight(mContext) * 2 / 3;
		params.width = CommonUtils.getScreenWidth(mContext) * 3 / 4;

		tv_title.setText(R.string.space_not_enough_tip_title);
		tv_content.setText(R.string.space_not_enough_tip_content);
		tv_confirm.setText(R.string.space_not_enough_tip_buttontext);

		tv_confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is not cancelable, so these two views are its only way to close;
				// spaceDialog holds the most recently created dialog for them.
				spaceDialog.dismiss();
				Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
				startActivity(intent);
			}
		});

		iv_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				spaceDialog.dismiss();
			}
		});

		spaceDialog = builder.create();
		spaceDialog.show();
	}

	/**
	 * 非WIFI状态下也可以继续上传
	 */
	private void showNoWifiDialogForAll()
	{
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_upload_no_wifi).setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The flag is a static in AppConfig, so later resumes in this process skip the
				// mobile-data prompt while it stays true.
				AppConfig.enabled = true;// 全局标志
				resumeAll();// 开始全部上传
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 非WIFI状态下也可以继续上传
	 */
	private void showNoWifiDialogForOne(final LoadInfoForDB loadInfo)
	{
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_upload_no_wifi).setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				AppConfig.enabled = true;// 全局标志
				resumeOne(loadInfo);// 开始上传其中一项
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	// 继续全部上传/下载
	private void resumeAll()
	{
		// Rows in status 3 or 4 are saved as status 1, then both services are started without a
		// pause extra, so the services read the new statuses on their own.
		allPaused = false;
		Intent uploadIntent = new Intent(mContext, UploadService.class);
		Intent downloadIntent = new Intent(mContext, DownloadService.class);
		pauseText.setText(R.string.pause);

		for (LoadInfoForDB loadInfo : loadAdapter.getList())
			if (loadInfo.getStatus() == 3 || loadInfo.getStatus() == 4)
			{
				loadInfo.setStatus(1);
				loadInfo.update(loadInfo.getId());
			}

		CommonUtils.startServiceCompat(mContext, uploadIntent);
		CommonUtils.startServiceCompat(mContext, downloadIntent);
		loadAdapter.notifyDataSetChanged();
	}

	// 继续其中一项
	private void resumeOne(final LoadInfoForDB loadInfo)
	{
		// The row is the one tapped, handed on through the no-wifi dialog, so a reload of the
		// list while the dialog is open does not change it.
		Intent intent = new Intent();
		if (loadInfo.getLoadType() == 1)
			intent.setClass(mContext, UploadService.class);
		else if (loadInfo.getLoadType() == 2)
			intent.setClass(mContext, DownloadService.class);

		// Status 1 is saved before the service starts; if the update changes no row, nothing is
		// started and the button is not recomputed.
		loadInfo.setStatus(1);
		if (loadInfo.update(loadInfo.getId()) > 0)
		{
			CommonUtils.startServiceCompat(mContext, intent);
			loadAdapter.notifyDataSetChanged();
			updatePauseButton();
		}
	}

	// 设置全部暂停按钮，只要上传或等待的项数大于0，就是暂停，否则就是继续
	private void updatePauseButton()
	{
		// Starts true and flips at the first row in status 1 or 2; an empty list leaves it true,
		// so the button reads "continue".
		allPaused = true;
		for (LoadInfoForDB loadInfo : loadAdapter.getList())
		{
			if (loadInfo.getStatus() == 2 || loadInfo.getStatus() == 1)
			{
				allPaused = false;
				break;
			}
		}

		if (allPaused)
			pauseText.setText(R.string.load_continue);
		else
			pauseText.setText(R.string.pause);
	}

	// 查询数据库，根据ID找到更新后的item实体
	private LoadInfoForDB queryLoadInfo(int id)
	{
		// The id is passed as a string argument; the receiver treats a null result as a row
		// deleted in the meantime.
		return DataSupport.where("id = ? ", id + "").findFirst(LoadInfoForDB.class);
	}

	// 根据id找到该项在正在传输列表中的位置，找不到时返回列表长度
	private int indexOfInfo(LoadInfoForDB loadInfo)
	{
		// The list size doubles as "not found", e.g. three rows and an unknown id gives 3, which
		// fails the caller's index < size check.
		int length = loadInfos.size();
		for (int i = 0; i < length; i++)
			if (loadInfo.getId() == loadInfos.get(i).getId())
				return i;
		return length;
	}

	private class TransmitReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("com.quaravik.camera .load"))
			{
				// A broadcast without "intent_broadcast" is handled as type 1, a single-row
				// update.
				int broadcastType = intent.getIntExtra("intent_broadcast", 1);
				if (broadcastType == 0)// 重新加载正在传输列表并滚动到顶部
				{
					// The scroll is posted so it runs after this handler has reloaded the list
					// below.
					transmitScroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							transmitScroll.fullScroll(ScrollView.FOCUS_UP);
						}
					});
					loadInfos = queryLoadingInfos();
					loadAdapter.setList(loadInfos);

					if (loadInfos.size() > 0)
					{
						loadingPanel.setVisibility(View.VISIBLE);
						loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadInfos.size()));
						updatePauseButton();
					} else
						loadingPanel.setVisibility(View.GONE);// 正在传输文件组无内容不显示该组内容

					if (MainTabActivity.getInstance() != null)
						MainTabActivity.getInstance().updateRedTip(loadInfos.size());
				} else if (broadcastType == 1)// 单项状态更新
				{
					// Type 1 does not requery the list, so the count shown is the current size of
					// loadInfos.
					if (loadInfos.size() > 0)
					{
						loadingPanel.setVisibility(View.VISIBLE);
						loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadInfos.size()));
						updatePauseButton();
					} else
						loadingPanel.setVisibility(View.GONE);// 正在传输文件组无内容不显示该组内容

					// 广播带有空间类型时，更新空间不足提示的显示
					if (intent.getIntExtra("intent_space_type", -1) != -1)
					{
						spaceType = intent.getIntExtra("intent_space_type", -1);

						if (spaceType == 0)
						{
							spaceNotEnoughText.setVisibility(View.GONE);
							separateView.setVisibility(View.VISIBLE);
						} else if (spaceType == 1)
						{
							spaceNotEnoughText.setVisibility(View.VISIBLE);
							separateView.setVisibility(View.GONE);
						}
					}

					// The row is reread from the database so its fresh status and speed replace
					// the stale entry; a missing extra gives id 0.
					int updatedId = intent.getIntExtra("intent_typeid", 0);
					LoadInfoForDB updatedItem = queryLoadInfo(updatedId);
					// indexOfInfo returns the list's size when the id is not in loadInfos, so the
					// bound check below skips that row, as it does a row deleted meanwhile.
					int index = updatedItem == null ? loadInfos.size() : indexOfInfo(updatedItem);

					if (index < loadInfos.size())
					{
						// Only the one row's view is redrawn instead of the whole list.
						loadInfos.set(index, updatedItem);
						loadAdapter.refreshItem(loadList, index);
					}
				}

				else if (broadcastType == 2)// 全部刷新
				{
					// Type 2 reloads both lists, as onCreate does, and updates both counts and the
					// red tip.
					loadInfos = queryLoadingInfos();
					loadAdapter.setList(loadInfos);
					completeInfos = queryCompletedInfos();
					completeAdapter.setList(completeInfos);

					if (loadInfos.size() > 0)
					{
						loadingPanel.setVisibility(View.VISIBLE);
						loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadInfos.size()));
						updatePauseButton();
					} else
						loadingPanel.setVisibility(View.GONE);// 正在传输文件组无内容不显示该组内容

					if (completeInfos.size() > 0)
					{
						completePanel.setVisibility(View.VISIBLE);
						completeCountText.setText(getResources().getString(R.string.complete_with_count, completeInfos.size()));
					} else
						// 已经传输文件组无内容不显示该组内容
						completePanel.setVisibility(View.GONE);

					if (MainTabActivity.getInstance() != null)
						MainTabActivity.getInstance().updateRedTip(loadInfos.size());
				}
			}
		}
	}
}
