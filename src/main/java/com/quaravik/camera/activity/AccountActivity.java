/*
 * Shows the user's account screen. onCreate binds the views and click handlers, and every onResume
 * asks the server for the account summary and redraws the panels from the reply. The reply is
 * parsed into the shared myInfo field, which the click handlers read at tap time to choose targets
 * and extras. A bind-phone prompt appears after a successful reply that marks the account as real,
 * and only while a persisted flag allows it. Its buttons start activities for result, and
 * onActivityResult shows it again until both buttons have been used, as tracked by appnameChanged
 * and phoneBindRequested.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.MyInfo;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 我的主界面
 */
public class AccountActivity extends BaseActivityForPrivacy {

    //帐号与安全、帮助与反馈、设置、截止时间、记事本
    private RelativeLayout accountSafeLayout, helpLayout, settingLayout, deadlineLayout, notepadLayout;
    /**
     * The tip icons are red-dot style hints. accountSafeTip shows while no phone number is known,
     * and settingTip shows while the change_app_click preference is unset.
     */
    private ImageView accountSafeTip, settingTip;
    private LinearLayout bannerPanel, desPanel, spaceCapacityPanel;
    private TextView des1Text, des2Text, spaceCapacityText, deadlineText, spaceCapacityExpireText, buySpaceText;
    private ProgressBar progressBar;
    private ImageView bannerImage;

    /**
     * myInfo starts as an empty object and is replaced on each reply. A null parse result is
     * swapped for a new empty one, so the click handlers can call its getters without a null
     * check.
     */
    private MyInfo myInfo = new MyInfo();

    private AlertDialog promptDialog;
    /**
     * showBindPhoneDialog mirrors the persisted show_bind_phone_dialog preference. infoLoaded
     * records that at least one reply succeeded. The last two flags record which prompt buttons
     * have been pressed.
     */
    private boolean showBindPhoneDialog, infoLoaded, appnameChanged, phoneBindRequested;

    private void findById() {
        //帐号与安全
        accountSafeLayout = (RelativeLayout) findViewById(R.id.rl_account_safe);
        //帮助与反馈
        helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
        //设置
        settingLayout = (RelativeLayout) findViewById(R.id.rl_setting);
        //截止时间
        deadlineLayout = (RelativeLayout) findViewById(R.id.rl_deadline);
        //记事本
        notepadLayout = (RelativeLayout) findViewById(R.id.rl_notepad);
        spaceCapacityPanel = (LinearLayout) findViewById(R.id.ll_space_capacity);
        bannerPanel = (LinearLayout) findViewById(R.id.ll_banner_panel);
        desPanel = (LinearLayout) findViewById(R.id.ll_des_panel);
        des1Text = (TextView) findViewById(R.id.tv_des1);
        des2Text = (TextView) findViewById(R.id.tv_des2);
        spaceCapacityText = (TextView) findViewById(R.id.tv_space_capacity);
        spaceCapacityExpireText = (TextView) findViewById(R.id.tv_space_capacity_expire);
        buySpaceText = (TextView) findViewById(R.id.tv_buy_space);
        deadlineText = (TextView) findViewById(R.id.tv_deadline);
        settingTip = (ImageView) findViewById(R.id.iv_setting_tip);
        accountSafeTip = (ImageView) findViewById(R.id.iv_account_safe_tip);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        bannerImage = (ImageView) findViewById(R.id.iv_banner);

        // isReal stays 0 if no UserInfo row is found or the lookup throws. The account-safety and
        // notepad rows then start hidden until a server reply decides.
        int isReal = 0;
        try {
            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
            isReal = userInfo.getIsReal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isReal == 1) {
            accountSafeLayout.setVisibility(View.VISIBLE);
            notepadLayout.setVisibility(View.VISIBLE);
        } else {
            accountSafeLayout.setVisibility(View.GONE);
            notepadLayout.setVisibility(View.GONE);
        }
    }

    private void onClickListener() {
        //帐号与安全
        accountSafeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AccountAndSafeActivity.class);
                // The fake-account flag is true when getUserID2() is above zero.
                // AccountAndSafeActivity reads both extras in its onCreate to choose its labels.
                intent.putExtra("intent_has_fake_account", myInfo.getUserID2() > 0);
                intent.putExtra("intent_phonenum", myInfo.getPhoneNumber());
                startActivity(intent);
            }
        });

        bannerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Banner taps are forwarded to the capacity panel, so both go through the same
                // network check and the same buy-or-renew choice.
                spaceCapacityPanel.performClick();
            }
        });

        //空间容量、购买或续费普通会员
        spaceCapacityPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isNetworkAvailable(mContext)) {
                    CommonUtils.showNoNetworkDialog(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                // 1：购买 2：续费
                if (myInfo.getIsRenew() == 1) {
                    intent.putExtra("intent_buy_type", 2);
                } else {
                    intent.putExtra("intent_buy_type", 1);
                }
                startActivity(intent);
            }
        });
        //记事本
        notepadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NotepadActivity.class);
                startActivity(intent);
            }
        });
        //帮助与反馈
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isNetworkAvailable(mContext)) {
                    CommonUtils.showNoNetworkDialog(mContext);
                    return;
                }
                // Until a reply supplies a help URL, a tap here does nothing.
                if (TextUtils.isEmpty(myInfo.getUrl2())) {
                    return;
                }
                Intent intent = new Intent(mContext, HelpAndFeedbackActivity.class);
                intent.putExtra("intent_url", myInfo.getUrl2());
                startActivity(intent);
            }
        });
        //设置
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SettingActivity.class);
                intent.putExtra("ShareSubject", myInfo.getShareTitle());
                intent.putExtra("ShareUrl", myInfo.getShareUrl());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 106 and 113 are the request codes used by the prompt's two buttons. The result code is
        // not checked, so any return from either screen counts.
        switch (requestCode) {
            case 106:
                // The prompt reappears unless both buttons were used. For example, after only the
                // phone button, phoneBindRequested is true, so the prompt comes back with the
                // alternate text and only the rename button.
                if (!appnameChanged || !phoneBindRequested) {
                    showBindPhonePrompt();
                }
                break;
            case 113:
                if (!appnameChanged || !phoneBindRequested) {
                    showBindPhonePrompt();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // The default of true lets the prompt show once. loadAccountInfo persists false before
        // showing it, so later launches skip it.
        showBindPhoneDialog = mPreferences.getBoolean("show_bind_phone_dialog", true);
        findById();
        onClickListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the panels whenever this screen comes back to the
        // front after another activity.
        loadAccountInfo();
        Boolean isChangedTag = mPreferences.getBoolean("change_app_click", false);
        if (!isChangedTag) {
            settingTip.setVisibility(View.VISIBLE);
        } else {
            settingTip.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a dialog that cannot be cancelled and stores it in promptDialog so the button
     * handlers can dismiss it. If a phone bind has not been requested, both buttons and the first
     * text show. Otherwise the phone button is hidden and the alternate text shows.
     */
    private void showBindPhonePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(view);
        // With cancel disabled, back presses and outside taps do nothing, so only the two buttons
        // and the close icon can dismiss it.
        builder.setCancelable(false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvConfirm1 = (TextView) view.findViewById(R.id.tv_confirm1);
        TextView tvConfirm2 = (TextView) view.findViewById(R.id.tv_confirm2);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);

        LinearLayout promptPanel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);
        ViewGroup.LayoutParams lp = promptPanel.getLayoutParams();
        // The panel is sized from the screen. On a 1920x1080 screen, height is 1920*2/3 = 1280 and
        // width is 1080*3/4 = 810, because the integer math multiplies before dividing.
        lp.height = CommonUtils.getScreenHeight(mContext) * 2 / 3;
        lp.width = CommonUtils.getScreenWidth(mContext) * 3 / 4;

        tvTitle.setText(R.string.show_bind_phone_tip_title);
        if (!phoneBindRequested) {
            tvConfirm2.setVisibility(View.VISIBLE);
            tvContent.setText(R.string.show_bind_phone_tip_content);
        } else {
            tvConfirm2.setVisibility(View.GONE);
            tvContent.setText(R.string.show_bind_phone_tip_content1);
        }
        tvConfirm1.setText(R.string.show_bind_phone_tip_buttontext1);
        tvConfirm2.setText(R.string.show_bind_phone_tip_buttontext2);
        tvConfirm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                Intent intent = new Intent(mContext, ChangeAppnameActivity.class);
                // The flag is set right after launch, so it is already true when
                // onActivityResult(113) checks it.
                startActivityForResult(intent, 113);
                appnameChanged = true;
            }
        });
        tvConfirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_type", 0);
                startActivityForResult(intent, 106);
                // As with the rename button, the flag is already true when request 106 returns, so
                // the next prompt drops this button.
                phoneBindRequested = true;
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });

        promptDialog = builder.create();
        promptDialog.show();
    }

    /**
     * Posts a timestamp, the user id, a token built from both, and the device brand and model. The
     * callback then applies the JSON reply to the views.
     */
    private void loadAccountInfo() {
        Date nowDate = new Date();
        long nowTimeStamp = nowDate.getTime();

        Map<String, String> params = new HashMap<>();
        // The same nowTimeStamp string goes into both the timestamp parameter and the token, so
        // the two carry identical millisecond values.
        params.put("timestamp", "" + nowTimeStamp);
        params.put("userid", mUserId);
        params.put("token", TokenUtil.makeToken("" + nowTimeStamp, mUserId));
        params.put("clientbrand", Build.BRAND);
        params.put("clientmodel", Build.MODEL);

        HttpUtil.request(mContext, "XMGetMeCount.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // If the reply is not valid JSON, status stays -999 and the failure branch
                    // runs. A missing code field gives 1, which counts as success.
                    int status = -999;
                    try {
                        JSONObject jOMain = new JSONObject(response);
                        status = jOMain.optInt("code", 1);
                        String result = jOMain.optString("result");
                        myInfo = JSON.parseObject(result, MyInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (myInfo == null) {
                        myInfo = new MyInfo();
                    }
                    if (status > 0) {
                        infoLoaded = true;
                        // Any expired value other than 1 resets the stored vip-expire flag to 0.
                        if (myInfo.getIsExpired() != 1) {
                            mPreferences.edit().putInt(AppConfig.vipExpireKey, 0).commit();
                        }
                        // The local available value is updated only when the server's
                        // availableToken equals a token rebuilt from the user id and that value.
                        // If they disagree, the stored row stays unchanged. This call passes the
                        // user id first, unlike the request token.
                        String availableToken = TokenUtil.makeToken(mUserId, "" + myInfo.getAvailable());
                        if (availableToken.equals(myInfo.getAvailableToken())) {
                            UserInfo up = DataSupport.findFirst(UserInfo.class);
                            up.setAvailable(myInfo.getAvailable());
                            up.update(up.getID());
                        }

                        if (TextUtils.isEmpty(myInfo.getPhoneNumber())) {
                            accountSafeTip.setVisibility(View.VISIBLE);
                        } else {
                            accountSafeTip.setVisibility(View.GONE);
                        }

                        if (myInfo.getIsReal() == 1) {
                            accountSafeLayout.setVisibility(View.VISIBLE);
                            notepadLayout.setVisibility(View.VISIBLE);
                        } else {
                            accountSafeLayout.setVisibility(View.GONE);
                            notepadLayout.setVisibility(View.GONE);
                        }

                        // The prompt shows at most once across launches, because the flag is
                        // cleared and committed before the dialog opens. If a phone number already
                        // exists, phoneBindRequested is set first so the prompt hides the bind
                        // button.
                        if (myInfo.getIsReal() == 1 && showBindPhoneDialog) {
                            showBindPhoneDialog = false;
                            mPreferences.edit().putBoolean("show_bind_phone_dialog", showBindPhoneDialog).commit();
                            if (!TextUtils.isEmpty(myInfo.getPhoneNumber())) {
                                phoneBindRequested = true;
                            }
                            showBindPhonePrompt();
                        }

                        des2Text.setText(myInfo.getDes2());
                        if (!TextUtils.isEmpty(myInfo.getDes1())) {
                            desPanel.setVisibility(View.VISIBLE);
                            des1Text.setText(myInfo.getDes1());
                        } else {
                            desPanel.setVisibility(View.GONE);
                        }
                        spaceCapacityText.setText(myInfo.getUserVipDes());
                        spaceCapacityExpireText.setText(myInfo.getExpiredDes());
                        deadlineText.setText(myInfo.getUserVipEnd());
                        // The percent is scaled by 100 and truncated by the cast. For example,
                        // 0.375 gives a progress of 37.
                        progressBar.setProgress((int)(myInfo.getPercent() * 100.0));

                        // mUserVip is filled from the reply only while it is still 0, and is then
                        // persisted. A non-zero value is never overwritten here.
                        if (mUserVip == 0) {
                            mUserVip = myInfo.getUserVip();
                            mPreferences.edit().putInt(AppConfig.userVipKey, mUserVip).commit();
                        }

                        if (!TextUtils.isEmpty(myInfo.getBuyDes())) {
                            buySpaceText.setText(myInfo.getBuyDes());
                        }
                        // Accounts with vip 0, or that can be renewed, show the buy text in place
                        // of the deadline row. All others show the deadline.
                        if (myInfo.getUserVip() == 0 || myInfo.getIsRenew() == 1) {
                            deadlineLayout.setVisibility(View.GONE);
                            buySpaceText.setVisibility(View.VISIBLE);
                        } else {
                            deadlineLayout.setVisibility(View.VISIBLE);
                            buySpaceText.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(myInfo.getPic())) {
                            bannerImage.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams layoutParams = bannerImage.getLayoutParams();
                            // The banner height is a quarter of the screen width, so a width of
                            // 1080 gives 270. centerCrop fills that box.
                            layoutParams.height = CommonUtils.getScreenWidth(mContext) / 4;
                            com.bumptech.glide.BitmapTypeRequest<String> glideRequest = com.bumptech.glide.Glide.with(mContext)
                                    .load(myInfo.getPic()).asBitmap();
                            glideRequest.centerCrop();
                            glideRequest.dontAnimate();
                            glideRequest.into(bannerImage);
                            // The listener reads myInfo when tapped, so it opens the URL from the
                            // latest reply, not the one that set the image.
                            bannerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mContext, WebViewActivity.class);
                                    intent.putExtra("intent_url", myInfo.getUrl());
                                    startActivity(intent);
                                }
                            });
                        } else {
                            bannerImage.setVisibility(View.GONE);
                        }
                    } else {
                        // On failure, the panels are blanked only if no reply has succeeded yet.
                        // After a success, the last data stays on screen.
                        if (!infoLoaded) {
                            deadlineText.setText("");
                            spaceCapacityText.setText(R.string.space_get_failed);
                            accountSafeTip.setVisibility(View.VISIBLE);
                        }
                    }
                }catch (Exception e){
                    // An exception here stops the reply from being applied at the point it was
                    // thrown. Views updated before that point keep their new values.
                    e.printStackTrace();
                }
            }
        });
    }
}
