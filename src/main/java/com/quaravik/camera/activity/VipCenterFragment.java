/*
 * Shows the purchasable VIP plans and runs the purchase flow for them. onCreate reads the buy
 * type, VIP type and stored user id, then onActivityCreated builds the list with a header image
 * and a footer pay button, wires the listeners and requests the plans for the chosen VIP type.
 * Tapping a row sets selectedItemIndex, and the pay button opens a PayTypePopup whose choice calls
 * createOrder. A good order goes to the AliPay or WxPay helper, and on success the fragment
 * refreshes the stored balance, resets two preferences and finishes the host with RESULT_OK.
 */
package com.quaravik.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import album.adapter.VipCenterAdapter;
import album.app.core.pay.alipay.AliPay;
import album.app.core.pay.wxpay.WxPay;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.PayInfo;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.data.VipBuyExtInfo;
import com.quaravik.camera.data.VipBuyInfo;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.view.popup.PayTypePopup;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class VipCenterFragment extends Fragment {

    /**
     * Host activity set in onAttach, which the fragment lifecycle runs before onCreate; every
     * request, toast, inflation and preference lookup uses it as context.
     */
    private Activity activity;
    private SharedPreferences prefs;// 保存简单数据的操作对象
    /**
     * buyType picks the pay button text (1 open, 2 renew) and vipType picks the item endpoint.
     * selectedItemIndex is an index into the plan list, not a ListView position.
     */
    private int buyType, vipType, selectedItemIndex;// 0是VIP,1是超级VIP
    /**
     * Stays empty until onCreate reads it from preferences; an empty id is still sent unchanged in
     * every request.
     */
    private String userId = "";
    private ListView vipListView;
    /**
     * Extra data from the item response, read for the default selection, WX pay mode, SVIP flag
     * and the optional image and footer texts; null until the first response is parsed.
     */
    private VipBuyExtInfo vipBuyExtInfo;
    private VipCenterAdapter vipBuyAdapter;// 选项卡（不同时长）的适配
    /**
     * Plans from the latest item response. It is still null when the adapter is built in
     * initViews, so the loaded list reaches the adapter through setList.
     */
    private List<VipBuyInfo> vipBuyList;

    /**
     * Kept as a field so that the popup's own click handler can dismiss it before it starts an
     * order.
     */
    private PayTypePopup payTypeDialog;

    /**
     * Taken from the ext data of the item response and passed to PayTypePopup; stays 0 until such
     * a response arrives.
     */
    private int wxPayMode = 0;

    private ImageView vipPicView;
    private TextView footerDesText, footerDes1Text, payButton;
    private View headerView, footerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView returns the layout inflated in onCreateView, so it is available here.
        View view = getView();
        initViews(view);

        // Views must exist before listeners attach to them, and before the item callback fills the
        // adapter and footer, hence this order.
        bindListeners();

        loadVipItems();// 加载购买连接适配器
    }

    /**
     * 加载不同连接适配器
     */
    private void loadVipItems() {
        // The same timestamp string is both sent and fed to the token, so the server can recompute
        // the token from the request.
        long timestamp = new Date().getTime();

        Map<String, String> args = new HashMap<String, String>();
        args.put("timestamp", timestamp + "");
        args.put("userid", userId);
        args.put("token", TokenUtil.makeToken(timestamp + "", userId));
        String servlet = "";
        // vipType 1 uses the super-VIP item endpoint; any other value, including the default 0,
        // uses the regular one.
        if (vipType == 1) {
            servlet = "AXMGetSVipItem.ashx ";
        } else {
            servlet = "AXMGetVipItem.ashx";
        }
        HttpUtil.request(activity, servlet, args, new ResponseCallback() {

            @Override
            public void onResponse(String json) {
                try {
                    // -999 means no usable response. It survives only when the body is not valid
                    // JSON, and then the connection-error toast is shown.
                    int code = -999;
                    String des = "";

                    try {
                        JSONObject jsonPack = new JSONObject(json);
                        // A missing code field defaults to 1 and counts as success; for example,
                        // the body {} gives code 1.
                        code = jsonPack.optInt("code", 1);
                        des = jsonPack.optString("des");
                        vipBuyExtInfo = JSON.parseObject(jsonPack.optString("ext"),
                                VipBuyExtInfo.class);
                        vipBuyList = JSON.parseArray(jsonPack.optString("result"),
                                VipBuyInfo.class);

                        // wxPayMode and the scroll flag change only when ext was parsed; otherwise
                        // the earlier values stay.
                        if (vipBuyExtInfo != null) {
                            wxPayMode = vipBuyExtInfo.getWXPay();
                            // Only on the regular-VIP page, and only if the host activity instance
                            // exists, the ext SVIP flag is passed to its setScrollEnabled.
                            if (vipType == 0 && VIPCenterFragmentActivty.getInstance() != null) {
                                VIPCenterFragmentActivty.getInstance().setScrollEnabled(vipBuyExtInfo.getIsSVIP());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // On a positive code the list is filled and each optional part (Des2 text,
                    // Des3 image, Des4 text) is shown only when its value is non-empty. It is
                    // hidden otherwise, so an old value never stays visible.
                    if (code > 0) {
                        payButton.setVisibility(View.VISIBLE);
                        vipBuyAdapter.setList(vipBuyList);
                        // The server's default id is used directly as a zero-based plan index, for
                        // highlighting here and for the lookup in createOrder; for example, 1
                        // selects the second plan.
                        selectedItemIndex = vipBuyExtInfo.getDefaultID();
                        vipBuyAdapter.setSelectedPosition(selectedItemIndex);
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes2())){
                            footerDesText.setText(vipBuyExtInfo.getDes2());
                            footerDesText.setVisibility(View.VISIBLE);
                        } else{
                            footerDesText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes3())){
                            vipPicView.setVisibility(View.VISIBLE);
                            // Des3 holds an image address; Glide loads it as a bitmap,
                            // center-cropped and without the fade animation, into the header
                            // image.
                            BitmapTypeRequest<String> request = Glide.with(activity).load(vipBuyExtInfo.getDes3()).asBitmap();
                            request.centerCrop();
                            request.dontAnimate();
                            request.into(vipPicView);
                        }else{
                            vipPicView.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(vipBuyExtInfo.getDes4())) {
                            footerDes1Text.setText(vipBuyExtInfo.getDes4());
                            footerDes1Text.setVisibility(View.VISIBLE);
                        } else{
                            footerDes1Text.setVisibility(View.GONE);
                        }
                    } else if (code == -999) {
                        CommonUtils.showToastById(activity,R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        CommonUtils.showToast(activity, des);
                    }
                } catch (Exception e) {
                    // Any other exception in this callback is printed and swallowed, so the
                    // response handler never throws.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the user's current Available value and stores it in the first saved UserInfo row. It
     * is stored only when the returned AvailableToken matches a token recomputed locally from the
     * user id and that value.
     */
    private void checkVipStatus() {
        long timestamp = new Date().getTime();

        Map<String, String> args = new HashMap<String, String>();
        args.put("timestamp", timestamp + "");
        args.put("userid", userId);
        args.put("token", TokenUtil.makeToken(timestamp + "", userId));

        HttpUtil.request(activity, "XMGetVipStat.ashx", args, new ResponseCallback() {

            @Override
            public void onResponse(String json) {
                try {
                    int code = -999;
                    long available = 0;
                    String availableToken = "";

                    try {
                        JSONObject jsonPack = new JSONObject(json);
                        code = jsonPack.optInt("code", 1);
                        // If result is absent, optJSONObject gives null; the outer catch then ends
                        // the callback before anything is stored.
                        available = jsonPack.optJSONObject("result").optLong("Available");
                        availableToken = jsonPack.optJSONObject("result").optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        // Argument order here is user id, then value; for example, Available 30 is
                        // checked against makeToken(userId, "30").
                        if (TokenUtil.makeToken(userId, available + "").equals(availableToken)) {
                            UserInfo userInfoDb = DataSupport.findFirst(UserInfo.class);
                            userInfoDb.setAvailable(available);
                            // The update targets the row's own id, so only that first stored row
                            // changes.
                            userInfoDb.update(userInfoDb.getID());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //监听器
    private void bindListeners() {
        vipPicView.setOnClickListener(new View.OnClickListener() {
			
			@Override

			public void onClick(View v) {
				// Tapping the header image opens WebViewActivity on a fixed page; the address
				// travels in the intent_url extra, which that activity reads in findById.
				Intent intent=new Intent(activity, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app-vendor.example/safes.html");

				startActivity(intent);
			}
		});
        vipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long arg3) {

                // The header sits at ListView position 0, so the plan index is position minus one.
                // For example, the third plan row has position 3 and index 2, and a header tap
                // gives -1 and is ignored.
                selectedItemIndex = position - 1;
                if (selectedItemIndex < 0){
                    return;
                }

                // The adapter highlights the row, while selectedItemIndex is what createOrder
                // reads later.
                vipBuyAdapter.setSelectedPosition(selectedItemIndex);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new popup is built on every tap with the current wxPayMode, so a mode that
                // arrived after an earlier tap is used.
                payTypeDialog = new PayTypePopup(activity, wxPayMode,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (payTypeDialog != null) {
                                    payTypeDialog.dismiss();
                                }

                                // ll_alipay maps to pay type 1 and ll_wxpay to 2; the switch has
                                // no default, so any other id only dismisses the popup.
                                switch (v.getId()) {
                                    case R.id.ll_alipay:
                                        createOrder(1);
                                        break;
                                    case R.id.ll_wxpay:
                                        createOrder(2);
                                        break;
                                }
                            }
                        });

                // The popup is anchored at the bottom centre of the window that holds the pay
                // button.
                payTypeDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Arguments must be set, because getInt is called on them directly; buyType defaults to 1
        // and vipType to 0.
        buyType = bundle.getInt("intent_buy_type", 1);
        vipType = bundle.getInt("intent_type", 0);// 0是VIP,1是超级VIP
        // Mode 0 is MODE_PRIVATE. The same preference file later receives the WX id and the values
        // reset after payment.
        prefs = activity.getSharedPreferences("pre_calc", 0);
        userId = prefs.getString(AppConfig.userIdKey, "");
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = context;// 把上下文链接到activity
    }

    private void initViews(View view) {
        vipListView = (ListView)view.findViewById(R.id.lv_vipcenter);

        headerView = LayoutInflater.from(activity)
                .inflate(R.layout.view_vipcenter_header, null);
        vipPicView = (ImageView) headerView.findViewById(R.id.iv_vip_pic);
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) vipPicView.getLayoutParams();
        // Image height is three fifths of the screen width, multiplied before dividing in integer
        // arithmetic; for example, a width of 1080 gives 648.
        para.height = CommonUtils.getScreenWidth(activity) * 3 / 5;
        vipPicView.setLayoutParams(para);
        footerView = LayoutInflater.from(activity)
                .inflate(R.layout.view_vipcenter_footer, null);
        payButton = (TextView) footerView.findViewById(R.id.tv_pay);
        footerDesText = (TextView) footerView.findViewById(R.id.tv_footer_des);
        footerDes1Text = (TextView) footerView.findViewById(R.id.tv_footer_des1);

        vipBuyAdapter = new VipCenterAdapter(activity, vipBuyList);

        // Header and footer are added before setAdapter and marked not selectable, which is why
        // item positions are shifted by one.
        vipListView.addHeaderView(headerView, null, false);
        vipListView.addFooterView(footerView, null, false);

        vipListView.setAdapter(vipBuyAdapter);

        // buyType 1 labels the button fast_open and 2 labels it fast_renew; any other value keeps
        // the layout's text.
        if (buyType == 1) {
            payButton.setText(R.string.fast_open);
        } else if (buyType == 2) {
            payButton.setText(R.string.fast_renew);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragmemt_vip_center, container, false);
    }

    //创建订单
    private void createOrder(final int payType) {
        // The plan is looked up by selectedItemIndex in the adapter's current list, so the list
        // must be loaded and the index in range.
        final VipBuyInfo vipBuyInfo = (VipBuyInfo) vipBuyAdapter.getList().get(selectedItemIndex);

        final long timestamp = new Date().getTime();

        Map<String, String> args = new HashMap<String, String>();
        args.put("timestamp", timestamp + "");
        args.put("userid", userId);
        args.put("itemid", vipBuyInfo.getVipID());
        // paytype is 1 or 2, as chosen in the popup.
        args.put("paytype", payType + "");
        args.put("token", TokenUtil.makeToken(timestamp + "", userId));
        HttpUtil.request(
                activity,
                "AXMAddVipOrder.ashx",
                args, new ResponseCallback() {

                    @Override
                    public void onResponse(String json) {
                        try {
                            int code = -999;
                            String des = "";
                            PayInfo payInfo = null;

                            try {
                                JSONObject jsonPack = new JSONObject(json);
                                code = jsonPack.optInt("code", 1);
                                des = jsonPack.optString("des");
                                payInfo = JSON.parseObject(jsonPack.optString("result"),
                                        PayInfo.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // On success the price is checked: makeToken(this order's timestamp
                            // string, returned price) must equal MoneyToken. Otherwise code
                            // becomes -999, and the connection-error toast replaces payment.
                            if (code > 0 && !TokenUtil.makeToken(timestamp + "", payInfo.getPrice()).equals(
                                    payInfo.getMoneyToken())) {
                                code = -999;
                            }

                            if (code > 0) {
                                String orderId = payInfo.getOrderID();
                                String privateKey = payInfo.getPrivateKey();
                                String partner = payInfo.getPartner();
                                String sellerId = payInfo.getSeller();
                                String wxPartner = payInfo.getWXPartner();
                                String wxKey = payInfo.getWXKey();
                                // The WX id is saved before the branch, for both pay types; commit
                                // writes synchronously.
                                prefs.edit().putString(AppConfig.wxAppIdKey,
                                        payInfo.getWXID()).commit();

                                if (payType == 1) {
                                    // AliPay receives the key, partner and seller from the order,
                                    // the plan title, the order id and the unchanged price string.
                                    AliPay alipay = new AliPay(
                                            activity, privateKey,
                                            partner, sellerId,
                                            vipBuyInfo.getVipTitle(), orderId,
                                            payInfo.getPrice());

                                    alipay.pay();

                                    alipay.setOnPayListener(new AliPay.OnPayListener() {

                                        @Override
                                        public void onPaySuccess() {
                                            // The status refresh is started first, then both
                                            // preference values are reset to 0 before the host
                                            // finishes with RESULT_OK.
                                            checkVipStatus();
                                            prefs.edit().putInt(AppConfig.spaceTypeKey, 0).commit();
                                            prefs.edit().putInt(AppConfig.vipExpireKey, 0).commit();
                                            CommonUtils.showToastById(activity,
                                                    R.string.pay_success);

                                            activity.setResult(activity.RESULT_OK);
                                            activity.finish();
                                        }
                                    });
                                } else if (payType == 2) {
                                    // The price string is parsed and multiplied by 100 before
                                    // formatting; for example, "12.5" gives 1250.0. An unparsable
                                    // price leaves u at 0, so 0 is passed.
                                    double u = 0;
                                    try {
                                        u = Double
                                                .parseDouble(payInfo.getPrice());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    WxPay wxPay = new WxPay(
                                            activity, wxPartner, wxKey,
                                            vipBuyInfo.getVipTitle(), orderId,
                                            CommonUtils.formatDouble(u * 100),
                                            true);

                                    // The listener is attached before pay starts, so success is
                                    // reported to it.
                                    wxPay.setOnPayListener(new WxPay.OnPayListener() {

                                        @Override
                                        public void onPaySuccess() {
                                            checkVipStatus();
                                            prefs.edit().putInt(AppConfig.spaceTypeKey, 0).commit();
                                            prefs.edit().putInt(AppConfig.vipExpireKey, 0).commit();
                                            CommonUtils.showToast(activity, getResources().getString(R.string.wx_pay_success));

                                            activity.setResult(activity.RESULT_OK);
                                            activity.finish();
                                        }
                                    });

                                    wxPay.pay();
                                }
                            } else if (code == -999) {
                                CommonUtils.showToastById(activity,R.string.connct_error);
                            } else if (!TextUtils.isEmpty(des)) {
                                CommonUtils.showToast(activity, des);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
