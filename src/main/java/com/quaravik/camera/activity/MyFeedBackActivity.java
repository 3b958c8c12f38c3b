/*
 * Shows the current user's own feedback entries in a plain ListView through MsgBoardAdapter,
 * fetched in one request from XMGetMyAdvice.ashx without paging. The toolbar pen opens
 * AdviceActivity with request code 114, and onActivityResult reloads the whole list only when that
 * activity returns RESULT_OK. The request carries userid, a millisecond timestamp and a token that
 * TokenUtil.makeToken builds from both.
 */
package com.quaravik.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import album.adapter.MsgBoardAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.data.MsgBoardInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//反馈历史记录
public class MyFeedBackActivity extends BaseActivityForPrivacy {
	private ListView feedBackList;
	
	private MsgBoardAdapter feedBackAdapter;
	private List<MsgBoardInfo> feedBackInfos; 
	

	
	//从服务器加载的反馈
	private void loadFeedBack() {
		
		long timestamp = new Date().getTime();

		Map<String, String> maps = new HashMap<String, String>();
		maps.put("userid", mUserId);
		maps.put("timestamp", "" + timestamp);
		maps.put("token", TokenUtil.makeToken("" + timestamp, mUserId));
		

		HttpUtil.request(mContext, "XMGetMyAdvice.ashx", maps,
				new ResponseCallback() {

					@Override
					public void onResponse(String ret) {
						int code = -999;
						String des = "";

						try {
							JSONObject json = new JSONObject(ret);
							// A reply that is not JSON leaves code at -999, while a JSON object
							// without a code key is taken as success through the default of 1.
							code = json.optInt("code", 1);
							des = json.optString("des");

							
							if (code > 0) {
								feedBackInfos = JSON.parseArray(
										json.optString("result"),
										MsgBoardInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// A positive code replaces every row; code 0 clears the list, and any
							// other non-positive code keeps the old rows and only shows des or the
							// connection error.
							if (code > 0) {
								
								feedBackAdapter.setList(feedBackInfos);
							} else {
								if (!TextUtils.isEmpty(des))
									CommonUtils.showToast(mContext, des);

								if (code == -999) {
									CommonUtils.showToastById(mContext,
											R.string.connct_error);
								}

								
								if (code == 0) {
									feedBackAdapter.setList(null);
								}

							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}
	

	/**
	 * 实例化控件
	 */
	private void findById() {
		toolbar_title.setText(R.string.my_feedback);
		toolbar_iv_right.setImageResource(R.drawable.ico_pen);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		
		//listview
		feedBackList = findViewById(R.id.lv_my_feedback);
		// feedBackInfos is still null here; rows arrive later through setList in loadFeedBack.
		feedBackAdapter = new MsgBoardAdapter(mContext, feedBackInfos);
		feedBackList.setAdapter(feedBackAdapter);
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
		//进入反馈界面
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				// Request code 114 links this launch to the check in onActivityResult.
				startActivityForResult(intent, 114);
			}
		});
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
		// Reloading only on RESULT_OK means a cancelled AdviceActivity leaves the list as it was.
		if (requestCode == 114 && resultCode == RESULT_OK) {
			loadFeedBack();
		}
	}

	/**
	 * 创建页面
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);		
		findById();
		onClickListener();		
		loadFeedBack();
	}
	

		
}
