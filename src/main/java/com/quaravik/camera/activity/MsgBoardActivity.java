/*
 * Shows a paged message board, fetched from XMGetMessageList.ashx, in an auto-loading pull list.
 * It lets the user post new messages and, when the server's ext value is 1, delete them by long
 * press. Every request carries userid, a millisecond timestamp and a token that
 * TokenUtil.makeToken builds from that same timestamp and user id. onRefresh and onLoadMore set
 * pageNum and then call loadMessages, whose reply either replaces the list (page 0) or appends to
 * it. A long press stores the row index in selectedPosition, the confirm dialog calls
 * deleteMessage, and a post inserts the record the server returns at the top.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import album.adapter.MsgBoardAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.MsgBoardInfo;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.view.popup.ReplyDialogFragment;
import com.quaravik.camera.view.xlist.XListViewByAutoLoad;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//留言板页
public class MsgBoardActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {
	private XListViewByAutoLoad msgBoardList;
	
	private MsgBoardAdapter msgBoardAdapter;
	private List<MsgBoardInfo> msgBoardInfos; 
	
	/**
	 * Zero-based page sent as pagenum: onRefresh resets it to 0, onLoadMore adds 1 before the
	 * request, and a failed load of a later page steps it back by 1.
	 */
	private int pageNum = 0;
	/**
	 * Taken from the "ext" field of the first parsed list response. Once it is non-zero it is
	 * not taken from a response again, even after a refresh.
	 */
	private int extValue = 0; //扩展参数，为1时可长按删除留言
	/**
	 * Adapter index of the long-pressed row, one less than its list position; deleteMessage reads
	 * it when it builds the request and again when the reply arrives.
	 */
	private int selectedPosition;	

	/**
	 * 实例化控件
	 */
	private void findById() {
		toolbar_title.setText(R.string.msg_board);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		
		//listview
		msgBoardList = findViewById(R.id.lv_msgboard);
		msgBoardList.setXListViewListener(this);
		// Load-more stays off until a first page arrives; loadMessages turns it on after each
		// successful page and off after any failure.
		msgBoardList.setPullLoadEnable(false);
		msgBoardAdapter = new MsgBoardAdapter(mContext, msgBoardInfos);
		msgBoardList.setAdapter(msgBoardAdapter);
	}
	
	/**
	 * 设置控件的点击事件响应
	 */
	private void onClickListener() {
		// 返回
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A synthetic back key-down is routed through onKeyDown, so the toolbar arrow
				// takes the same path as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		//写留言
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final ReplyDialogFragment replyDialog = new ReplyDialogFragment();				
				// The dialog opens with empty text and passes the submitted value straight to
				// addMessage, with no emptiness check here.
				replyDialog.setup(mContext, "", new ReplyDialogFragment.ReplyCallback() {										
					
					@Override
					public void onSubmit(String value) {
						addMessage(value);												
					}

					
				});
				replyDialog.showDialog(getSupportFragmentManager(), "reply");	
			}
		});
		
		//list item long click listener
		msgBoardList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long l) {
				// Deletion is offered only when extValue is 1; otherwise the long press is still
				// consumed by returning true but does nothing.
				if (extValue == 1) {// 是管理员
					// List position 0 is skipped and each later position maps to adapter index
					// position-1, e.g. position 3 selects adapter item 2.
					if (position>0) {
						selectedPosition = position-1;
						showDeleteDialog();
					}					
				}
				return true;
			}
		});
	}

	/**
	 * 创建页面
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msgboard);		
		findById();
		onClickListener();		
		// The first request runs with pageNum 0, so its reply fills the list through setList.
		loadMessages();
	}
	
	//删除留言
	private void deleteMessage() {
		long timestamp = new Date().getTime();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		// The record id is read from the adapter row at selectedPosition when the request is
		// built.
		maps.put("recid", msgBoardAdapter.getList().get(selectedPosition).getRecID()+"");

		HttpUtil.request(mContext, "XMDelMsgAdmin.ashx", maps,
				new ResponseCallback() {

					@Override
					public void onResponse(String ret) {
						// -999 marks a reply that could not be parsed as JSON; a JSON object
						// without a code key counts as success through the default of 1.
						int code = -999;
						String des = "";

						try {
							JSONObject json = new JSONObject(ret);
							code = json.optInt("code", 1);
							des = json.optString("des");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Only a positive code removes the row, at selectedPosition as it stands
						// when the reply arrives; des is shown on success and failure alike.
						if (code > 0) {
							msgBoardAdapter.removeItem(selectedPosition);
						}

						if (!TextUtils.isEmpty(des))
							CommonUtils.showToast(mContext, des);

						if (code == -999) {
							CommonUtils.showToastById(mContext,
									R.string.connct_error);
						}
					}

				});
		
	}
	
	
	//从服务器加载的留言
	private void loadMessages() {
		
		long timestamp = new Date().getTime();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		maps.put("pagenum", pageNum + "");
		

		HttpUtil.request(mContext, "XMGetMessageList.ashx", maps,
				new ResponseCallback() {

					@Override
					public void onResponse(String ret) {
						int code = -999;
						String des = "";

						try {
							JSONObject json = new JSONObject(ret);
							code = json.optInt("code", 1);
							des = json.optString("des");

							if (extValue == 0) {
								extValue = json.optInt("ext");
							}
							if (code > 0) {
								msgBoardInfos = JSON.parseArray(
										json.optString("result"),
										MsgBoardInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (code > 0) {
								// Page 0 replaces the adapter's rows and ends pull-to-refresh; any
								// later page is appended and ends the load-more footer.
								if (pageNum == 0) {
									msgBoardAdapter.setList(msgBoardInfos);
									msgBoardList.stopRefresh();
								} else {
									msgBoardAdapter.addList(msgBoardInfos);
									msgBoardList.stopLoadMore();
								}
								msgBoardList.setPullLoadEnable(true);
							} else {
								if (!TextUtils.isEmpty(des))
									CommonUtils.showToast(mContext, des);

								if (code == -999) {
									CommonUtils.showToastById(mContext,
											R.string.connct_error);
								}

								msgBoardList.setPullLoadEnable(false);

								// A failed later page steps pageNum back so the next load-more
								// asks for the same page again, e.g. failing page 3 leaves 2 and
								// the next onLoadMore requests 3; only a code of exactly 0 on page
								// 0 empties the list, while other failures there keep the current
								// rows.
								if (pageNum > 0) {
									pageNum = pageNum - 1;
								} else if (code == 0) {
									msgBoardAdapter.setList(null);
								}

								// Both indicators are stopped because the failure path does not
								// know whether a refresh or a load-more started the request.
								msgBoardList.stopRefresh();
								msgBoardList.stopLoadMore();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}
	
	///显示删除对话框
	private void showDeleteDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);  
		builder.setMessage(R.string.dialog_delete).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				deleteMessage();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onLoadMore() {
		// pageNum is advanced before the request, and loadMessages steps it back if that page
		// fails.
		pageNum++;
		loadMessages();		
	}

	@Override
	public void onRefresh() {
		// Load-more is disabled while the first page is fetched again, and only a successful reply
		// turns it back on.
		msgBoardList.setPullLoadEnable(false);
		
		pageNum = 0;
		loadMessages();
	}	
	
	private void addMessage(String content) {
		long timestamp = new Date().getTime();
		
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		maps.put("content",content);
		// The client id is a fixed string; model and manufacturer come from android.os.Build and
		// the device id from DeviceIdUtil.
		maps.put("clientid", "2");
		maps.put("clientModel", Build.MODEL);// 手机型号
		maps.put("clientBrand", Build.MANUFACTURER);// 手机品牌
		maps.put("imei",DeviceIdUtil.getDeviceId());
		
		HttpUtil.request(mContext, "XMAddMessage.ashx", maps,
				new ResponseCallback() {

					@Override
					public void onResponse(String ret) {
						int code = -999;
						String des = "";

						try {
							JSONObject json = new JSONObject(ret);
							code = json.optInt("code", 1);
							des = json.optString("des");
							if (code > 0) {
								//解析数据,显示到界面上
								MsgBoardInfo msgBoardInfo = JSON.parseObject(
										json.optString("result"),
										MsgBoardInfo.class);			
								// The server returns the stored message as one object, which is
								// inserted at index 0 so it appears above older messages.
								msgBoardAdapter.addItem(0, msgBoardInfo);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Unlike deleteMessage, des is shown here only on failure.
						if (code <= 0) {
							if(!TextUtils.isEmpty(des))
								CommonUtils.showToast(mContext, des);

							if (code == -999) {
								CommonUtils.showToastById(mContext,
										R.string.connct_error);
							}
						}
					}
				});
	}
	
}
