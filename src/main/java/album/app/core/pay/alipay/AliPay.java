package album.app.core.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quaravik.camera.R;

import billing.standin.BillingStandIn;

// Alipay payment; the SDK is not rebuilt, so it pays through the billing stand-in.
public class AliPay {

    public interface OnPayListener {
        void onPaySuccess();
    }

    /**
     * price is passed on as the caller's string, unchanged.
     */
    private final String orderId, price;
    private final Activity activity;
    private OnPayListener listener;

    public AliPay(Activity activity, String privateKey, String partner, String seller, String subject, String orderId, String price) {
        this.activity = activity;
        this.orderId = orderId;
        this.price = price;
    }

    public void setOnPayListener(OnPayListener listener) {
        this.listener = listener;
    }

    /**
     * Only success reaches the listener. A failed payment shows pay_unpaid and calls nothing.
     */
    public void pay() {
        final boolean paid = BillingStandIn.pay("alipay", orderId, price);
        // Answered later on the main thread: the caller sets its listener after pay().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, a successful payment has no visible effect.
                if (!paid)
                    Toast.makeText(activity, R.string.pay_unpaid, Toast.LENGTH_SHORT).show();
                else if (listener != null)
                    listener.onPaySuccess();
            }
        });
    }
}
