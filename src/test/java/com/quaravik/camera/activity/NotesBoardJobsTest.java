package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.MsgBoardInfo;
import com.quaravik.camera.data.NoteInfo;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.TokenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import album.adapter.base.BaseListAdapter;
import standin.BackendServer;

/** Notes, message board, feedback and the web pages, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotesBoardJobsTest {
    private BackendServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        AppConfig.mode = 1;
        userId = Jobs.signUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the adapter's rows without header or footer views, so row indexes here start at 0
     * even where the list positions start at 1.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(ListView list) {
        // The list may wrap its adapter to carry header or footer views; the rows live in the
        // wrapped one.
        Object adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        List<T> r = ((BaseListAdapter<T>) adapter).getList();
        // A list not yet filled reads as empty, so waitRows can poll before the first reply
        // arrives.
        return r == null ? Collections.<T>emptyList() : r;
    }

    private static void waitRows(ListView list, int n) {
        // Waits for exactly n rows, not at least n.
        Jobs.waitUntil(() -> rows(list).size() == n);
    }

    /** Types into the dialog fragment the screen shows under tag and taps one of its buttons. */
    private static void dialogFragment(FragmentActivity a, String tag, int edit, String text, int button) {
        // The dialog fragment is added by a fragment transaction, so it may not be findable right
        // after the tap that shows it.
        Jobs.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // A null text leaves the field as it is and only taps the button.
        if (text != null) {
            ((EditText) v.findViewById(edit)).setText(text);
        }
        v.findViewById(button).performClick();
    }

    /** A note added straight to the stand-in, as from another device. */
    private void addNoteElsewhere(String content) {
        // The token is made from this same timestamp string and the user id, so both must use one
        // value.
        String ts = "" + System.currentTimeMillis();
        Map<String, String> p = new HashMap<>();
        p.put("userid", userId);
        p.put("timestamp", ts);
        p.put("token", TokenUtil.makeToken(ts, userId));
        p.put("content", content);
        // A one-slot array, because the callback lambda cannot assign a local variable.
        boolean[] done = {false};
        HttpUtil.request(RuntimeEnvironment.getApplication(), "DDXMAddNote.ashx", p, r -> done[0] = true);
        // Blocks until the reply is in, so the note exists before any screen asks for the list.
        Jobs.waitUntil(() -> done[0]);
    }

    /** The account tab once its overview reply is in. */
    private static AccountActivity account() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The overview text is filled only by the reply, so a non-empty field means the tab has
        // loaded.
        Jobs.waitUntil(() -> ((TextView) a.findViewById(R.id.tv_des2)).length() > 0);
        return a;
    }

    /**
     * Down, a 10 px move, the full move and up, all at x 50 and one timestamp; each event is
     * recycled once dispatched.
     */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, (int) fromY}, {MotionEvent.ACTION_MOVE, (int) fromY + 10},
                {MotionEvent.ACTION_MOVE, (int) toY}, {MotionEvent.ACTION_UP, (int) toY}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], 50, e[1], 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    @Test
    public void notesAddEditDelete() {
        // Added before the screen opens, so the list starts with exactly one row.
        addNoteElsewhere("旧便签");
        AccountActivity account = account();
        account.findViewById(R.id.rl_notepad).performClick();
        NotepadActivity notepad = Jobs.open(NotepadActivity.class, Jobs.next(account));
        ListView list = notepad.findViewById(R.id.lv_note);
        waitRows(list, 1);

        notepad.findViewById(R.id.toolbar_iv_right).performClick();
        dialogFragment(notepad, "note", R.id.et_note, "买牛奶\n两盒", R.id.tv_submit);
        waitRows(list, 2);
        // A new note comes first, and its title is the content's first line: "买牛奶\n两盒" gives
        // "买牛奶".
        NoteInfo added = NotesBoardJobsTest.<NoteInfo>rows(list).get(0);
        assertEquals("买牛奶", added.getTitle());

        // Position 0 of the list view is a header, so position 1 is the first row.
        list.performItemClick(null, 1, 0);
        dialogFragment(notepad, "note", R.id.et_note, "买面包", R.id.tv_submit);
        Jobs.waitUntil(() -> "买面包".equals(NotesBoardJobsTest.<NoteInfo>rows(list).get(0).getContent()));
        // The edited row keeps its record id: the edit replaced the note rather than adding one.
        assertEquals(added.getRecID(), NotesBoardJobsTest.<NoteInfo>rows(list).get(0).getRecID());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        Jobs.confirm();
        waitRows(list, 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only the note from setup is left after the delete.
        assertEquals("旧便签", NotesBoardJobsTest.<NoteInfo>rows(list).get(0).getTitle());
    }

    @Test
    public void notesListPullToRefreshAndLoadMore() {
        // 21 notes against a first page of 20, newest first, so row 0 is "便签21" and "便签1" is not
        // yet loaded.
        for (int i = 1; i <= 21; i++) {
            addNoteElsewhere("便签" + i);
        }
        NotepadActivity notepad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        ListView list = notepad.findViewById(R.id.lv_note);
        waitRows(list, 20);
        assertEquals("便签21", NotesBoardJobsTest.<NoteInfo>rows(list).get(0).getTitle());

        addNoteElsewhere("便签22");
        // A downward drag from near the top reloads the first page, which now starts with "便签22".
        drag(list, 10, 300);
        Jobs.waitUntil(() -> "便签22".equals(NotesBoardJobsTest.<NoteInfo>rows(list).get(0).getTitle()));

        // The last view of the wrapping adapter is the load-more footer. After the refresh the
        // first page holds 便签22 to 便签3, and the next page adds 便签2 and 便签1, making 22 rows.
        HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
        all.getView(all.getCount() - 1, null, list).performClick();
        waitRows(list, 22);
        assertEquals("便签1", NotesBoardJobsTest.<NoteInfo>rows(list).get(21).getTitle());
        // the next page is empty: the server's text shows and the page number goes back
        all.getView(all.getCount() - 1, null, list).performClick();
        // String.valueOf because the latest toast text may still be null.
        Jobs.waitUntil(() -> "没有更多了".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(22, rows(list).size());
    }

    @Test
    public void messageBoardPostAndAdminDelete() {
        MsgBoardActivity board = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView list = board.findViewById(R.id.lv_msgboard);
        board.findViewById(R.id.toolbar_iv_right).performClick();
        dialogFragment(board, "reply", R.id.et_reply, "相册很好用", R.id.tv_submit);
        waitRows(list, 1);
        // not an admin: a long press offers nothing
        ShadowDialog.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertNull(ShadowDialog.getLatestDialog());

        // The board is opened again after the account is made admin.
        server.adminUser(userId);
        MsgBoardActivity admin = Robolectric.buildActivity(MsgBoardActivity.class).setup().get();
        ListView adminList = admin.findViewById(R.id.lv_msgboard);
        waitRows(adminList, 1);
        assertEquals("相册很好用", NotesBoardJobsTest.<MsgBoardInfo>rows(adminList).get(0).getContent());
        adminList.getOnItemLongClickListener().onItemLongClick(adminList, null, 1, 0);
        Jobs.confirm();
        waitRows(adminList, 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendFeedbackAndSeeIt() {
        MyFeedBackActivity mine = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.lv_my_feedback);
        mine.findViewById(R.id.toolbar_iv_right).performClick();
        // The same intent is handed back in receiveResult below, so the result matches this
        // request.
        Intent write = shadowOf(mine).getNextStartedActivityForResult().intent;
        AdviceActivity advice = Jobs.open(AdviceActivity.class, write);
        TextView submit = advice.findViewById(R.id.toolbar_tv_right);
        // Submit stays disabled until content is typed.
        assertFalse(submit.isEnabled());
        // blank feedback: the server's reason is shown
        ((EditText) advice.findViewById(R.id.et_content)).setText("   ");
        submit.performClick();
        Jobs.waitUntil(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) advice.findViewById(R.id.et_content)).setText("希望支持文件夹加密");
        ((EditText) advice.findViewById(R.id.et_contact)).setText("13800138000");
        submit.performClick();
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("感谢您的反馈，我们会尽快处理", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Jobs.confirm();
        assertTrue(advice.isFinishing());

        // Passes the feedback screen's own result code back, after which the list shows the new
        // entry.
        shadowOf(mine).receiveResult(write, shadowOf(advice).getResultCode(), null);
        waitRows(list, 1);
        assertEquals("希望支持文件夹加密", NotesBoardJobsTest.<MsgBoardInfo>rows(list).get(0).getContent());
    }

    @Test
    public void cancelAccountByFeedback() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_cancel_account).performClick();
        AdviceActivity advice = Jobs.open(AdviceActivity.class, Jobs.next(settings));
        // Opening from the cancel row pre-fills the feedback text with the cancellation request.
        assertEquals(advice.getString(R.string.apply_cancel_account),
                ((EditText) advice.findViewById(R.id.et_content)).getText().toString());
        advice.findViewById(R.id.toolbar_tv_right).performClick();
        // The first confirm accepts the request; the second, after the success message, dismisses
        // it.
        Jobs.confirm();
        Jobs.waitUntil(() -> advice.getString(R.string.cancel_account_success).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        Jobs.confirm();
        // The default "x" makes a missing key fail: both keys must remain present and set to
        // empty.
        assertEquals("", Jobs.prefs().getString(AppConfig.userIdKey, "x"));
        assertEquals("", Jobs.prefs().getString(AppConfig.localPwdKey, "x"));
        Intent restart = Jobs.next(advice);
        // After cancelling, the app restarts from its launcher entry.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void helpPageOpensFeedbackScreens() {
        AccountActivity account = account();
        account.findViewById(R.id.rl_help).performClick();
        HelpAndFeedbackActivity help = Jobs.open(HelpAndFeedbackActivity.class, Jobs.next(account));
        assertEquals(System.getProperty("album.server") + "help.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        help.findViewById(R.id.toolbar_tv_right).performClick();
        assertEquals(MyFeedBackActivity.class.getName(), Jobs.next(help).getComponent().getClassName());
        help.findViewById(R.id.ll_add_feedback).performClick();
        assertEquals(AdviceActivity.class.getName(), Jobs.next(help).getComponent().getClassName());
    }

    @Test
    public void webPageJsCallsOpenBoardFeedbackAndVip() throws Exception {
        String page = System.getProperty("album.server") + "page.html";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("intent_url", page.replace("http://", ""))).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Pages from the app's own server get a user agent that carries the account id between
        // "/ddtdyy/" marks.
        assertTrue(view.getSettings().getUserAgentString().contains("/ddtdyy/" + userId + "/"));
        Object js = shadowOf(view).getJavascriptInterface("TDYYWebView");
        String[][] calls = {{"MsBoard", MsgBoardActivity.class.getName()}, {"MsSend", AdviceActivity.class.getName()},
                {"MsVip", VIPCenterFragmentActivty.class.getName()}};
        for (String[] call : calls) {
            // getMethod finds only public methods; setAccessible is still needed when the
            // interface class itself is not public.
            Method m = js.getClass().getMethod(call[0]);
            m.setAccessible(true);
            m.invoke(js);
            assertEquals(call[1], Jobs.next(web).getComponent().getClassName());
        }
        // another site gets the agent without the account, and a download no app opens is let go
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/"));
        assertFalse(view.getSettings().getUserAgentString().contains("/ddtdyy/"));
        // With this set, starting an activity that nothing resolves throws, so the download below
        // must not crash when no app can open it.
        shadowOf(web.getApplication()).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart("https://www.example.com/a.bin", "", "", "application/x-none", 1);
        web.findViewById(R.id.toolbar_tv_left).performClick();
        assertTrue(web.isFinishing());
    }
}
