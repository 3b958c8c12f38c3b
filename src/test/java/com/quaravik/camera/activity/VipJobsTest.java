package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.data.VipBuyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import billing.standin.BillingStandIn;
import standin.BackendServer;

/** The VIP centre jobs: plans, buying, and the paid order's credit. */
@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Clears the billing requests recorded by earlier tests, so requests().get(0) below is
        // this test's first order.
        BillingStandIn.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the VIP centre; page 0 lists VIP plans, page 1 SVIP plans. */
    private static VIPCenterFragmentActivty open() {
        return Robolectric.buildActivity(VIPCenterFragmentActivty.class, new Intent().putExtra("intent_buy_type", 1)).setup().get();
    }

    private static ListView plans(VIPCenterFragmentActivty vip, int page) {
        return (ListView) vip.fragments.get(page).getView().findViewById(R.id.lv_vipcenter);
    }

    /** The plan in row i (0 = first, below the header). */
    private static VipBuyInfo plan(ListView list, int i) {
        // Adapter position 0 is the list header, so plan row i sits at position i + 1.
        return (VipBuyInfo) list.getAdapter().getItem(i + 1);
    }

    /** Waits for both pages' plans (header + 2 plans + footer). */
    private static VIPCenterFragmentActivty loaded() {
        VIPCenterFragmentActivty vip = open();
        // Four items per page means the header, two plans and the footer. Both pages are awaited
        // because the tests read from either one.
        Jobs.waitUntil(() -> plans(vip, 0).getAdapter().getCount() == 4 && plans(vip, 1).getAdapter().getCount() == 4);
        return vip;
    }

    /** Taps the pay button of a page and then the pay type row. */
    private static void buy(VIPCenterFragmentActivty vip, int page, int payType) {
        vip.fragments.get(page).getView().findViewById(R.id.tv_pay).performClick();
        Jobs.popup(payType);
    }

    @Test
    public void planListsShowVipAndSvip() {
        Jobs.signUp();
        VIPCenterFragmentActivty vip = loaded();
        assertEquals("VIP月卡", plan(plans(vip, 0), 0).getVipTitle());
        assertEquals("VIP年卡", plan(plans(vip, 0), 1).getVipTitle());
        assertEquals("SVIP月卡", plan(plans(vip, 1), 0).getVipTitle());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tab_layout).getVisibility());
        View page = vip.fragments.get(1).getView();
        TextView pay = (TextView) page.findViewById(R.id.tv_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals("立即开通", pay.getText().toString());
        assertEquals("开通会员，尊享更大空间", ((TextView) page.findViewById(R.id.tv_footer_des)).getText().toString());
    }

    @Test
    public void unpaidBuyIsToldThenPaidBuyCreditsThePlanUntilItsEnd() {
        String userId = Jobs.signUp();
        // Seeds the expiry flag with 1. The unpaid order must leave it at 1 and the paid one must
        // reset it to 0.
        Jobs.prefs().edit().putInt(AppConfig.vipExpireKey, 1).commit();
        long space = DataSupport.findFirst(UserInfo.class).getAvailable();
        VIPCenterFragmentActivty vip = loaded();
        ListView list = plans(vip, 0);
        // Position 2 is the second plan below the header, so the order below carries VipID "2".
        list.performItemClick(null, 2, 2);
        buy(vip, 0, R.id.ll_wxpay);
        // Unpaid: the user is told, the screen stays and nothing local changes.
        Jobs.waitUntil(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        BillingStandIn.Request unpaid = BillingStandIn.requests().get(0);
        assertEquals("wxpay", unpaid.channel);
        assertEquals("6000", unpaid.amount);
        assertEquals("2", server.order(unpaid.orderId).getString("VipID"));
        assertEquals("2", server.order(unpaid.orderId).getString("PayType"));
        assertFalse(vip.isFinishing());
        assertEquals(1, Jobs.prefs().getInt(AppConfig.vipExpireKey, 0));
        assertEquals(space, DataSupport.findFirst(UserInfo.class).getAvailable());

        // Paid: the app's success path closes the screen and the plan is credited for its 365 days.
        BillingStandIn.payNext();
        buy(vip, 0, R.id.ll_alipay);
        Jobs.waitUntil(() -> vip.isFinishing());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Jobs.prefs().getInt(AppConfig.vipExpireKey, 1));
        AccountActivity after = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Jobs.waitUntil(() -> Jobs.text(after, R.id.tv_space_capacity).equals("VIP空间 101.0GB"));
        // The long literal keeps the product in range: 365 * 86,400,000 = 31,536,000,000, beyond
        // int's 2,147,483,647.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365 * 86400000L)),
                Jobs.text(after, R.id.tv_deadline));
        assertEquals(View.VISIBLE, after.findViewById(R.id.rl_deadline).getVisibility());
        // 100 << 20 is 104,857,600, added to the space read before buying.
        assertEquals(space + (100 << 20), DataSupport.findFirst(UserInfo.class).getAvailable());
        assertEquals(1, Jobs.prefs().getInt(AppConfig.userVipKey, 0));
        assertEquals(1, server.account(userId).vip);

        // Past its end the plan is expired.
        server.account(userId).vipEnd = System.currentTimeMillis() - 1000;
        AccountActivity expired = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Jobs.waitUntil(() -> Jobs.text(expired, R.id.tv_space_capacity_expire).equals("已过期"));
    }

    @Test
    public void refusalsShowTheServersReason() {
        // An unknown account: the plan list shows why it was refused.
        Jobs.prefs().edit().putString(AppConfig.userIdKey, "1").commit();
        open();
        Jobs.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A plan the server does not sell: the order shows why it was refused, nothing is paid.
        Jobs.signUp();
        VIPCenterFragmentActivty vip = loaded();
        // Changes the ID on the adapter's own plan object, so the order sent for it names a plan
        // the server rejects.
        plan(plans(vip, 0), 0).setVipID("0");
        buy(vip, 0, R.id.ll_alipay);
        Jobs.waitUntil(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal comes back before any billing request is made.
        assertEquals(0, BillingStandIn.requests().size());
    }
}
