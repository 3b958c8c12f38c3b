/*
 * Stands in for the Alipay and WeChat Pay SDKs and the payment services behind them, which are
 * not rebuilt. It records each payment request and answers unpaid; only a test's own call to
 * payNext() makes it answer the next request paid.
 */
package billing.standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingStandIn {

    /** One payment request as the app sent it. */
    public static final class Request {
        public final String channel, orderId, amount;

        Request(String channel, String orderId, String amount) {
            this.channel = channel;
            this.orderId = orderId;
            this.amount = amount;
        }
    }

    private static final List<Request> requests = new ArrayList<>();
    private static final Set<String> paidOrders = new HashSet<>();
    private static boolean payNext;

    private BillingStandIn() {
    }

    /** Records the request; true only if a test asked for this request to be paid. */
    public static synchronized boolean pay(String channel, String orderId, String amount) {
        requests.add(new Request(channel, orderId, amount));
        if (payNext) {
            payNext = false;
            paidOrders.add(orderId);
        }
        return paidOrders.contains(orderId);
    }

    /** Test hook: the next payment request is answered paid, and its order recorded paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Whether this order was paid (the payment service's record, as its server asks it). */
    public static synchronized boolean isPaid(String orderId) {
        return paidOrders.contains(orderId);
    }

    /** Test hook: the requests recorded so far, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Test hook: forgets requests and paid orders. */
    public static synchronized void reset() {
        requests.clear();
        paidOrders.clear();
        payNext = false;
    }
}
