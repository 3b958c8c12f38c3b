/*
 * Lists the user's notes page by page from DDXMGetNoteList.ashx in an auto-loading pull list, and
 * lets the user add, edit and delete them. The pen button opens NoteDialogFragment in mode 0, a
 * row tap opens it in mode 1 filled with that note, and a long press or the dialog's delete choice
 * leads to deleteNote. saveNote reads editMode and selectedPosition when it builds the request and
 * keeps copies for the reply. It then either inserts the returned note at the top or replaces the
 * edited row. Paging is driven by onRefresh and onLoadMore, and a failed later page steps pageNum
 * back.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import album.adapter.NoteAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.NoteInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.util.UnicodeEscaper;
import com.quaravik.camera.view.popup.NoteDialogFragment;
import com.quaravik.camera.view.xlist.XListViewByAutoLoad;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//记事本页
public class NotepadActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {
	private XListViewByAutoLoad noteList;
	
	private NoteAdapter noteAdapter;
	private List<NoteInfo> noteInfos; 
	
	/**
	 * Zero-based page sent as pagenum; loadNotes copies it when sending, so the reply handles the
	 * page it asked for.
	 */
	private int pageNum = 0;
	/**
	 * Adapter index of the tapped or long-pressed row, one less than its list position; deleteNote
	 * and saveNote read it when they build their requests.
	 */
	private int selectedPosition;	
	/**
	 * Set just before each dialog opens. saveNote reads it when building the request and keeps
	 * that value, with the row, for the reply.
	 */
	private int editMode = 0; //0-新增；1-修改

	/**
	 * 实例化控件
	 */
	private void findById() {
		toolbar_title.setText(R.string.notepad);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		
		//listview
		noteList = findViewById(R.id.lv_note);
		noteList.setXListViewListener(this);
		// Load-more stays off until a page loads successfully.
		noteList.setPullLoadEnable(false);
		noteAdapter = new NoteAdapter(mContext, noteInfos);
		noteList.setAdapter(noteAdapter);
	}
	
	/**
	 * 设置控件的点击事件响应
	 */
	private void onClickListener() {
		// 返回
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		//新建笔记
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Set before the dialog is built, since setup receives the mode and saveNote reads
				// the field later.
				editMode = 0;
				final NoteDialogFragment noteDialog = new NoteDialogFragment();				
				noteDialog.setup(mContext, "", editMode, new NoteDialogFragment.NoteCallback() {										
					
					@Override
					public void onSubmit(String value, boolean isDeleted) {
						// Empty text from a new-note dialog is dropped without a request.
						if (!TextUtils.isEmpty(value)) {
							saveNote(value);	
						}	
					}

					
				});
				noteDialog.showDialog(getSupportFragmentManager(), "note");	
			}
		});
		
		//list item click listener
		noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long l) {
				editMode = 1;
				// A list position maps to adapter index position-1, e.g. position 1 opens the
				// first note.
				selectedPosition = position-1;
				//修改笔记
				String note = noteAdapter.getList().get(selectedPosition).getContent();
				final NoteDialogFragment noteDialog = new NoteDialogFragment();				
				noteDialog.setup(mContext, note, editMode, new NoteDialogFragment.NoteCallback() {	
					@Override
					public void onSubmit(String value, boolean isDeleted) {
						// For an existing note the dialog either asks for deletion, handled by
						// deleteNote on selectedPosition, or returns the edited text, which
						// saveNote sends even when it is empty.
						if (isDeleted) {
							deleteNote();
						}else {
							saveNote(value);
						}												
					}

					
				});
				noteDialog.showDialog(getSupportFragmentManager(), "note");	
			}
		});
		
		//list item long click listener
		noteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long l) {
				// Unlike the tap handler, the long press goes straight to a delete confirmation,
				// with no check on the user's role.
				selectedPosition = position-1;
				showDeleteDialog();				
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
		setContentView(R.layout.activity_note);		
		findById();
		onClickListener();		
		loadNotes();
		
	}
	
	//删除笔记	
	private void deleteNote() {
		//此处请求删除服务端笔记
		
		long timestamp = new Date().getTime();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		// Both the record id and the row index come from selectedPosition at send time.
		maps.put("recid", noteAdapter.getList().get(selectedPosition).getRecID()+"");
		final int position = selectedPosition;

		HttpUtil.request(mContext, "XMDelNote.ashx", maps,
				new ResponseCallback() {

					@Override
					public void onResponse(String ret) {
						// -999 means the reply was not JSON; a JSON object without a code key
						// counts as success through the default of 1.
						int code = -999;
						String des = "";

						try {
							JSONObject json = new JSONObject(ret);
							code = json.optInt("code", 1);
							des = json.optString("des");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (code > 0) {
							// Removes the row that was selected when the request was sent.
							noteAdapter.removeItem(position);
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
	
	
	//从服务器加载的笔记
	private void loadNotes() {
		
		
		long timestamp = new Date().getTime();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		maps.put("pagenum", pageNum + "");
		maps.put("isaes", "1");
		// The requested page is captured so the reply handles that page even if onRefresh or
		// onLoadMore changes pageNum meanwhile.
		final int page = pageNum;
		

		HttpUtil.request(mContext, "DDXMGetNoteList.ashx", maps,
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
								noteInfos = JSON.parseArray(
										json.optString("result"),
										NoteInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (code > 0) {
								// Page 0 replaces all rows and ends pull-to-refresh; a later page
								// is appended and ends load-more.
								if (page == 0) {
									noteAdapter.setList(noteInfos);
									noteList.stopRefresh();
								} else {
									noteAdapter.addList(noteInfos);
									noteList.stopLoadMore();
								}
								noteList.setPullLoadEnable(true);
							} else {
								if (!TextUtils.isEmpty(des))
									CommonUtils.showToast(mContext, des);

								if (code == -999) {
									CommonUtils.showToastById(mContext,
											R.string.connct_error);
								}

								noteList.setPullLoadEnable(false);

								// A failed later page sets pageNum one below the page requested,
								// so the next load-more retries it, e.g. a failed page 2 leaves 1
								// and onLoadMore asks for 2 again; code 0 on page 0 empties the
								// list and other failures keep the rows.
								if (page > 0) {
									pageNum = page - 1;
								} else if (code == 0) {
									noteAdapter.setList(null);
								}

								// Both indicators are stopped since either a refresh or a
								// load-more could have started the request.
								noteList.stopRefresh();
								noteList.stopLoadMore();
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
				deleteNote();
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
		// pageNum advances before the request, and loadNotes steps it back on failure.
		pageNum++;
		loadNotes();		
	}

	@Override
	public void onRefresh() {
		noteList.setPullLoadEnable(false);
		
		pageNum = 0;
		loadNotes();
	}	
	
	private void saveNote(String content) {
		long timestamp = new Date().getTime();
		
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		// Note text goes through UnicodeEscaper.escapeSurrogates before sending, in both add and
		// edit modes.
		maps.put("content",UnicodeEscaper.escapeSurrogates(content));
		String url = "DDXMAddNote.ashx";
		// Mode 0 posts to the add endpoint with no record id; mode 1 posts to the edit endpoint
		// with the recid of the selected row.
		if (editMode == 0) {//新增
			url = "DDXMAddNote.ashx";
		}else if (editMode == 1) {
			url = "DDXMEditNote.ashx";
			maps.put("recid", noteAdapter.getList().get(selectedPosition).getRecID()+"");
		}
		// Copies are kept because the next dialog may change editMode and selectedPosition before
		// this reply arrives; e.g. if an edit of row 2 is sent and then a new-note dialog is
		// opened, the reply still ends in setItem(2, note).
		final int mode = editMode;
		final int position = selectedPosition;
		HttpUtil.request(mContext, url, maps,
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
								NoteInfo note = JSON.parseObject(
										json.optString("result"),
										NoteInfo.class);
								// The returned note is inserted at index 0 for a new note, or
								// replaces the row that was edited.
								if (mode == 0) {
									noteAdapter.addItem(0, note);
								}else if(mode == 1) {
									noteAdapter.setItem(position, note);
								}							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Errors are shown only on failure; on success the list changes with no
						// message.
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
