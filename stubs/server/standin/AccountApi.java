// Stands in for the backend's account side: device login, SMS sign-in and phone binding, the
// account overview, version check, crash log, VIP plans and orders (credited once the billing
// stand-in reports them paid), the ad banner, notes, the message board and feedback. Part of
// BackendServer.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaravik.camera.util.TokenUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import billing.standin.BillingStandIn;
import standin.BackendServer.Account;
import standin.BackendServer.Post;
import standin.BackendServer.Req;

import static standin.BackendServer.ok;
import static standin.BackendServer.reply;

class AccountApi {
    // VipID, SVIP (1) or VIP (0), title, price (yuan), sale text, storage (GB), days
    private static final String[][] ITEMS = {
            {"1", "0", "VIP月卡", "6", "原价10元", "100", "30"},
            {"2", "0", "VIP年卡", "60", "原价120元", "100", "365"},
            {"11", "1", "SVIP月卡", "15", "原价20元", "1024", "30"},
            {"12", "1", "SVIP年卡", "150", "原价240元", "1024", "365"}};
    private static final int PAGE = 20;
    private static final Random RANDOM = new Random();

    static void register(final BackendServer s) {
        s.on("DDXMLogin", false, q -> TokenUtil.makeToken(q.get("timestamp"), q.get("imei")), q -> {
            if (q.get("imei").isEmpty()) {
                return reply(0, "无法识别设备");
            }
            Account a = deviceAccount(s, q.get("imei"), q.get("isreal").equals("1"));
            if (a == null) {
                a = newAccount(s, q.get("imei"), q.get("isreal").equals("1"));
            }
            JSONObject r = s.space(a);
            r.put("Word1", "");
            r.put("Word2", "");
            r.put("UpTokenPic", BackendServer.upToken("album-pic"));
            r.put("UpTokenVideo", BackendServer.upToken("album-video"));
            return ok(r).fluentPut("ext", 0);
        });
        s.on("XMSetMobileCode", false, q -> TokenUtil.makeToken(q.get("timestamp"), q.get("phone")), q -> {
            String phone = q.get("phone");
            if (!phone.matches("1\\d{10}")) {
                return reply(0, "请输入正确的手机号码");
            }
            Account owner = phoneAccount(s, phone);
            if (q.get("otype").equals("0") && owner != null && !owner.id.equals(q.get("userid"))) {
                return reply(0, "该手机号已绑定其他账号");
            }
            s.smsCodes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            return reply(1, "验证码已发送");
        });
        s.on("XMVailCode", false, q -> TokenUtil.makeToken(q.get("timestamp"), q.get("phone"), q.get("imei")), q -> {
            if (!checkCode(s, q)) {
                return reply(0, "验证码错误");
            }
            // the phone's account (else the device's account without a phone, else a new one)
            // becomes this device's real account
            Account a = phoneAccount(s, q.get("phone"));
            Account old = deviceAccount(s, q.get("imei"), true);
            if (a == null && old != null && old.phone.isEmpty()) {
                a = old;
            }
            if (a == null) {
                a = newAccount(s, q.get("imei"), true);
            }
            if (old != null && old != a) {
                old.imei = "";
            }
            a.imei = q.get("imei");
            a.phone = q.get("phone");
            return reply(1, "登录成功");
        });
        s.user("XMBindMobile", q -> {
            Account owner = phoneAccount(s, q.get("phone"));
            if (owner != null && owner != q.user) {
                return reply(0, "该手机号已绑定其他账号");
            }
            if (!checkCode(s, q)) {
                return reply(0, "验证码错误");
            }
            q.user.phone = q.get("phone");
            return reply(1, "绑定成功");
        });
        s.user("XMGetMeCount", q -> {
            Account a = settle(s, q.user);
            Account fake = a.real ? deviceAccount(s, a.imei, false) : null;
            JSONObject r = s.space(a);
            r.put("PhoneNumber", a.phone);
            r.put("TotalStorage", a.totalKb);
            r.put("Used", a.usedKb);
            r.put("Percent", (double) a.usedKb / a.totalKb);
            r.put("IsVip", a.vip > 0 ? 1 : 0);
            r.put("IsRenew", a.expired == 1 ? 1 : 0);
            r.put("IsExpand", 0);
            r.put("Des1", a.expired == 1 ? "会员已过期，续费后恢复全部空间" : "");
            r.put("Des2", "已用 " + size(a.usedKb) + " / 共 " + size(a.totalKb));
            r.put("UserVipDes", (a.vip == 0 ? "免费空间 " : a.vip == 1 ? "VIP空间 " : "SVIP空间 ") + size(a.totalKb));
            r.put("ExpiredDes", a.expired == 1 ? "已过期" : "");
            r.put("UserVipEnd", vipEnd(a));
            r.put("BuyDes", "购买空间");
            r.put("Pic", a.vip == 0 ? s.base + "banner.png" : "");
            r.put("Url", a.vip == 0 ? s.base + "ad.html" : "");
            r.put("Url1", "");
            r.put("Url2", s.base + "help.html");
            r.put("ShareTitle", "私密相册");
            r.put("ShareUrl", s.base + "share.html");
            r.put("UserID2", fake == null ? 0 : Integer.parseInt(fake.id));
            return ok(r);
        });
        s.on("XMGetVersion", false, q -> TokenUtil.makeToken(q.get("timestamp"), ""), q -> ok(new JSONObject(true)
                .fluentPut("VersionNum", s.version).fluentPut("VersionName", s.versionName)
                .fluentPut("DownUrl", s.base + "app.apk").fluentPut("Expression", s.versionNotes).fluentPut("PhoneType", 1)));
        s.on("XMELog", false, BackendServer.STD, q -> {
            s.crashReports.add(q.get("error"));
            return reply(1, "");
        });
        s.user("XMGetBanner", q -> ok(new JSONObject(true).fluentPut("Pic", s.base + "banner.png").fluentPut("Url", s.base + "ad.html")));

        // VIP
        s.user("AXMGetVipItem", q -> vipItems(q, 0));
        s.user("AXMGetSVipItem", q -> vipItems(q, 1));
        s.user("AXMAddVipOrder", q -> {
            String[] item = item(q.get("itemid"));
            if (item == null || !q.get("paytype").matches("[12]")) {
                return reply(0, "商品不存在");
            }
            String orderId = "VO" + s.nextId();
            s.orders.put(orderId, new JSONObject(true).fluentPut("UserID", q.user.id).fluentPut("VipID", item[0])
                    .fluentPut("PayType", q.get("paytype")).fluentPut("Paid", 0));
            return ok(new JSONObject(true).fluentPut("OrderID", orderId).fluentPut("Price", item[3])
                    .fluentPut("MoneyToken", TokenUtil.makeToken(q.get("timestamp"), item[3]))
                    .fluentPut("Partner", "standin-partner").fluentPut("Seller", "standin-seller")
                    .fluentPut("PrivateKey", "standin-key").fluentPut("WXID", "standin-wxapp")
                    .fluentPut("WXKey", "standin-wxkey").fluentPut("WXPartner", "standin-wxpartner"));
        });
        s.user("XMGetVipStat", q -> ok(s.space(settle(s, q.user))));

        // notes
        s.user("DDXMGetNoteList", q -> page(s.notes, q, false, AccountApi::note));
        s.user("DDXMAddNote", q -> {
            if (q.text("content").isEmpty()) {
                return reply(0, "内容不能为空");
            }
            Post p = post(s, q.user, q.text("content"), "");
            s.notes.add(0, p);
            return ok(note(p));
        });
        s.user("DDXMEditNote", q -> {
            Post p = find(s.notes, q);
            if (p == null || q.text("content").isEmpty()) {
                return reply(0, p == null ? "便签不存在" : "内容不能为空");
            }
            p.content = q.text("content");
            p.time = BackendServer.now();
            return ok(note(p));
        });
        s.user("XMDelNote", q -> {
            Post p = find(s.notes, q);
            if (p == null) {
                return reply(0, "便签不存在");
            }
            s.notes.remove(p);
            return reply(1, "删除成功");
        });

        // message board (shared by all users) and feedback (each user's own)
        s.user("XMGetMessageList", q -> page(s.messages, q, true, AccountApi::message).fluentPut("ext", q.user.admin ? 1 : 0));
        s.user("XMAddMessage", q -> {
            if (q.text("content").isEmpty()) {
                return reply(0, "内容不能为空");
            }
            Post p = post(s, q.user, q.text("content"), (q.get("clientBrand") + " " + q.get("clientModel")).trim());
            s.messages.add(0, p);
            return ok(message(p));
        });
        s.user("XMDelMsgAdmin", q -> {
            Post p = null;
            for (Post m : s.messages) {
                if (m.id == q.num("recid")) {
                    p = m;
                }
            }
            if (!q.user.admin || p == null) {
                return reply(0, q.user.admin ? "留言不存在" : "没有权限");
            }
            s.messages.remove(p);
            return reply(1, "删除成功");
        });
        s.user("XMAddUserAdvice", q -> {
            // AdviceActivity shows the reason of a negative code only
            if (q.text("content").isEmpty()) {
                return reply(-1, "内容不能为空");
            }
            s.advice.add(0, post(s, q.user, q.text("content"), q.text("phone")));
            return reply(1, "感谢您的反馈，我们会尽快处理");
        });
        s.user("XMGetMyAdvice", q -> page(s.advice, q, false, AccountApi::message));
    }

    static Account deviceAccount(BackendServer s, String imei, boolean real) {
        for (Account a : s.accounts.values()) {
            if (a.real == real && !imei.isEmpty() && a.imei.equals(imei)) {
                return a;
            }
        }
        return null;
    }

    private static Account phoneAccount(BackendServer s, String phone) {
        for (Account a : s.accounts.values()) {
            if (!phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** A new account with its default picture and video folders. */
    private static Account newAccount(BackendServer s, String imei, boolean real) {
        Account a = new Account("" + s.nextId(), imei, real);
        s.accounts.put(a.id, a);
        AlbumApi.newFolder(s, a, 0, "默认相册", true);
        AlbumApi.newFolder(s, a, 1, "默认视频", true);
        return a;
    }

    /**
     * Credits the user's orders that the payment service now reports paid: the plan's level, space
     * and days (after a running plan's end). An account whose plan has run out is expired.
     */
    private static Account settle(BackendServer s, Account a) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JSONObject> e : s.orders.entrySet()) {
            JSONObject o = e.getValue();
            if (o.getString("UserID").equals(a.id) && o.getIntValue("Paid") == 0 && BillingStandIn.isPaid(e.getKey())) {
                String[] item = item(o.getString("VipID"));
                o.put("Paid", 1);
                a.vip = Math.max(a.vip, item[1].equals("1") ? 2 : 1);
                a.totalKb += Long.parseLong(item[5]) << 20;
                a.vipEnd = Math.max(a.vipEnd, now) + Long.parseLong(item[6]) * 86400000L;
                a.expired = 0;
            }
        }
        if (a.vipEnd > 0 && a.vipEnd < now) {
            a.expired = 1;
        }
        return a;
    }

    /** The plan's end date, "" before any plan is bought. */
    private static String vipEnd(Account a) {
        return a.vipEnd == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.vipEnd));
    }

    /** The SMS code sent to the phone matches; it is used up. */
    private static boolean checkCode(BackendServer s, Req q) {
        String code = s.smsCodes.get(q.get("phone"));
        if (code == null || !code.equals(q.get("code"))) {
            return false;
        }
        s.smsCodes.remove(q.get("phone"));
        return true;
    }

    /** The plans of one kind; ext: WeChat Pay offered, the SVIP tab offered, the plan chosen first. */
    private static JSONObject vipItems(Req q, int svip) {
        JSONArray list = new JSONArray();
        for (String[] i : ITEMS) {
            if (i[1].equals("" + svip)) {
                list.add(new JSONObject(true).fluentPut("VipID", i[0]).fluentPut("VipTitle", i[2]).fluentPut("VipPrice", i[3])
                        .fluentPut("VipSale", i[4]).fluentPut("VipVision", i[5] + "GB空间")
                        .fluentPut("VipSummary", i[6] + "天").fluentPut("Amount", i[3]).fluentPut("Days", i[6])
                        .fluentPut("Storage", i[5] + "GB").fluentPut("BuyStorage", i[5] + "GB")
                        .fluentPut("NowStorage", size(q.user.totalKb)).fluentPut("UserVipEnd", vipEnd(q.user)));
            }
        }
        return ok(list).fluentPut("ext", new JSONObject(true).fluentPut("WXPay", 1).fluentPut("IsSVIP", 1)
                .fluentPut("DefaultID", 0).fluentPut("Des1", "").fluentPut("Des2", "开通会员，尊享更大空间")
                .fluentPut("Des3", "").fluentPut("Des4", "支付完成后空间立即生效"));
    }

    private static String[] item(String id) {
        for (String[] i : ITEMS) {
            if (i[0].equals(id)) {
                return i;
            }
        }
        return null;
    }

    private static Post post(BackendServer s, Account a, String content, String extra) {
        Post p = new Post();
        p.id = s.nextId();
        p.owner = a.id;
        p.content = content;
        p.extra = extra;
        p.time = BackendServer.now();
        return p;
    }

    /** The user's own post with id "recid". */
    private static Post find(List<Post> posts, Req q) {
        for (Post p : posts) {
            if (p.id == q.num("recid") && p.owner.equals(q.user.id)) {
                return p;
            }
        }
        return null;
    }

    /** Page "pagenum" (from 0, newest first) of the user's own posts, or of everyone's when shared. */
    private static JSONObject page(List<Post> posts, Req q, boolean shared, Function<Post, JSONObject> row) {
        JSONArray list = new JSONArray();
        int skip = q.num("pagenum") * PAGE;
        for (Post p : posts) {
            if ((shared || p.owner.equals(q.user.id)) && skip-- <= 0 && list.size() < PAGE) {
                list.add(row.apply(p));
            }
        }
        return list.isEmpty() ? reply(0, q.num("pagenum") > 0 ? "没有更多了" : "") : ok(list);
    }

    private static JSONObject note(Post p) {
        String title = p.content.split("\n")[0];
        return new JSONObject(true).fluentPut("RecID", p.id).fluentPut("Title", title.length() > 20 ? title.substring(0, 20) : title)
                .fluentPut("Content", p.content).fluentPut("PostTime", p.time);
    }

    private static JSONObject message(Post p) {
        return new JSONObject(true).fluentPut("RecID", p.id).fluentPut("Content", p.content).fluentPut("PostTime", p.time)
                .fluentPut("ClientID", Integer.parseInt(p.owner)).fluentPut("ClientName", p.extra)
                .fluentPut("ReplyContent", "").fluentPut("ReplyColor", "");
    }

    /** 1536 KB gives "1.5MB". */
    static String size(long kb) {
        return kb < 1024 ? kb + "KB" : kb < 1 << 20 ? String.format("%.1fMB", kb / 1024.0) : String.format("%.1fGB", kb / 1048576.0);
    }
}
