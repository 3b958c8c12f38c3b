package com.quaravik.camera.activity;

import static com.quaravik.camera.activity.AlbumJobsTest.grid;
import static com.quaravik.camera.activity.AlbumJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.data.FolderInfo;
import com.quaravik.camera.data.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The recycle bins for pictures and videos, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinJobsTest {
    private BackendServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        userId = Jobs.signUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Files of a folder that were deleted to the bin. */
    private void binned(String folder, String... names) throws Exception {
        // Each file is added and then recycled, so it is in the bin and not in the folder.
        for (String name : names) {
            server.recycle(server.addFile(userId, folder, name, AlbumJobsTest.jpeg()));
        }
    }

    /**
     * type 0 opens the picture bin and 1 the video bin; returns once the grid shows the expected
     * count.
     */
    private static PicRecoverActivity bin(int type, int files) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_recycle_bin).performClick();
        Jobs.popup(type == 0 ? R.id.ll_pic_recycle_bin : R.id.ll_video_recycle_bin);
        PicRecoverActivity bin = AlbumJobsTest.next(settings, PicRecoverActivity.class);
        Jobs.waitUntil(() -> grid(bin).getCount() == files);
        return bin;
    }

    private static long localSpace() {
        // The space the app keeps locally, from the first stored user row.
        return DataSupport.findFirst(UserInfo.class).getAvailable();
    }

    @Test
    public void restoresPictures() throws Exception {
        binned("默认相册", "a.jpg", "b.jpg");
        PicRecoverActivity bin = bin(0, 2);
        // Cleared first, so the assertion after the restore shows that the restore set it.
        PrivacyFolderActivity.picNeedRefresh = false;
        tap(grid(bin), 0);
        // refused (an account the server no longer knows): its reason is shown
        bin.mUserId = "0";
        bin.findViewById(R.id.tv_recovery).performClick();
        Jobs.popup(R.id.ll_recovery);
        Jobs.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The real id is put back for the second attempt; the selection made above is still in
        // place.
        bin.mUserId = userId;
        bin.findViewById(R.id.tv_recovery).performClick();
        Jobs.popup(R.id.ll_recovery);
        // One of the two files was restored, so one is left in the bin.
        Jobs.waitUntil(() -> grid(bin).getCount() == 1);
        assertTrue(PrivacyFolderActivity.picNeedRefresh);
        // After a restore the local space must match the server's figure.
        assertEquals(server.account(userId).availableKb(), localSpace());
        ListView folders = AlbumJobsTest.folders(0).findViewById(R.id.lv_folder);
        // The folder row at position 1 counts the one restored file.
        assertEquals(1, ((FolderInfo) folders.getItemAtPosition(1)).getCount());
    }

    @Test
    public void deletesVideosForGood() throws Exception {
        binned("默认视频", "a.mp4", "b.mp3");
        // Read after the files are added, so the permanent delete below must lower it.
        long used = server.account(userId).usedKb;
        PicRecoverActivity bin = bin(1, 2);
        tap(grid(bin), 1);
        bin.findViewById(R.id.tv_delete).performClick();
        Jobs.popup(R.id.ll_delete);
        Jobs.waitUntil(() -> grid(bin).getCount() == 1);
        assertTrue(server.account(userId).usedKb < used);
    }

    @Test
    public void emptiesTheBin() throws Exception {
        binned("默认相册", "a.jpg", "b.jpg");
        PicRecoverActivity bin = bin(0, 2);
        bin.findViewById(R.id.toolbar_tv_right).performClick();
        Jobs.popup(R.id.ll_clear);
        Jobs.waitUntil(() -> grid(bin).getCount() == 0);
        // Every file was in the bin, so emptying it frees all used space.
        assertEquals(0, server.account(userId).usedKb);
        // With the bin empty, the clear button is hidden and select-all reads "全选" again.
        assertEquals(View.GONE, bin.findViewById(R.id.toolbar_tv_right).getVisibility());
        assertEquals("全选", ((TextView) bin.findViewById(R.id.tv_select_all)).getText().toString());
    }

    @Test
    public void spaceFollowsOnlyAReplyWhoseTokenChecksOut() throws Exception {
        binned("默认相册", "a.jpg");
        server.addFile(userId, "默认相册", "b.jpg", AlbumJobsTest.jpeg());
        long before = localSpace();
        // From here the server's space replies carry a token that does not check out, so neither
        // the restore nor the delete below may change the local figure.
        server.account(userId).badSpaceToken = true;
        // restore
        PicRecoverActivity bin = bin(0, 1);
        bin.findViewById(R.id.tv_select_all).performClick();
        bin.findViewById(R.id.tv_recovery).performClick();
        Jobs.popup(R.id.ll_recovery);
        Jobs.waitUntil(() -> grid(bin).getCount() == 0);
        // delete to the bin
        PrivacyPicDetailActivity detail = AlbumJobsTest.open(0, "默认相册", 2);
        detail.findViewById(R.id.toolbar_iv_right).performClick();
        tap(grid(detail), 0);
        detail.findViewById(R.id.tv_delete).performClick();
        Jobs.popup(R.id.ll_delete);
        Jobs.waitUntil(() -> grid(detail).getCount() == 1);
        // The server's space did change; only the local copy stayed put.
        assertNotEquals(before, server.account(userId).availableKb());
        assertEquals(before, localSpace());
    }
}
