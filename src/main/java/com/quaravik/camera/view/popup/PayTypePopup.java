package com.quaravik.camera.view.popup;

import android.app.Activity;
import android.view.View;

import com.quaravik.camera.R;

public class PayTypePopup extends BottomPopup {

    /**
     * Any wxPayMode other than 0 shows both the Alipay and WXPay rows.
     */
    public PayTypePopup(Activity activity, int wxPayMode, View.OnClickListener listener) {
        super(activity, R.layout.popup_pay_type, listener, R.id.ll_alipay, R.id.ll_wxpay);
        // wxPayMode is the server's WXPay flag: 0 offers Alipay only.
        if (wxPayMode == 0)
            getContentView().findViewById(R.id.ll_wxpay).setVisibility(View.GONE);
    }
}
