package album.app.core.pay.wxpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quaravik.camera.R;

import billing.standin.BillingStandIn;

// WeChat payment; the SDK is not rebuilt, so it pays through the billing stand-in.
public class WxPay {

    public interface OnPayListener {
        void onPaySuccess();
    }

    private final String orderId, totalFee;
    private final Activity activity;
    private OnPayListener listener;

    /** totalFee is in fen; the caller always passes true as the last argument, whose meaning is not shown. */
    public WxPay(Activity activity, String partner, String key, String body, String orderId, String totalFee, boolean flag) {
        this.activity = activity;
        this.orderId = orderId;
        this.totalFee = totalFee;
    }

    public void setOnPayListener(OnPayListener listener) {
        this.listener = listener;
    }

    public void pay() {
        final boolean paid = BillingStandIn.pay("wxpay", orderId, totalFee);
        // Posted rather than answered at once, so a listener set after pay() still receives the
        // result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only success reaches the listener. A failure shows pay_unpaid.
                if (!paid)
                    Toast.makeText(activity, R.string.pay_unpaid, Toast.LENGTH_SHORT).show();
                else if (listener != null)
                    listener.onPaySuccess();
            }
        });
    }
}
