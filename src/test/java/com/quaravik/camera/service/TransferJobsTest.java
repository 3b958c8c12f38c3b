package com.quaravik.camera.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.activity.MainTabActivity;
import com.quaravik.camera.activity.SettingActivity;
import com.quaravik.camera.activity.TransmitActivity;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.PermissionConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import standin.BackendServer;

/** The upload queue, the download queue and the transfer list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    /**
     * Must match the action the services broadcast character for character, space included, or the
     * receiver below hears nothing.
     */
    private static final String LOAD = "com.quaravik.camera .load";
    private BackendServer server;
    private Application app;
    private String userId;
    private MainTabActivity main;
    private ServiceController<UploadService> up;
    private ServiceController<DownloadService> down;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE_PERMISSIONS);
        AppConfig.enabled = false;
        userId = Jobs.signUp();
        // the main screen fetches the upload tokens
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // queue() copies these tokens into each row, so a row saved before they arrive would carry
        // empty tokens.
        Jobs.waitUntil(() -> !Jobs.prefs().getString(AppConfig.uptokenPicKey, "").isEmpty());
        // Registered after the main screen is set up, so only the broadcasts sent during the test
        // are collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(LOAD));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes and every run writes the same
        // content.
        new Random(size).nextBytes(b);
        return b;
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** An upload row as AlbumImageGridActivity (mustDelete false) or RecordSoundActivity saves it. */
    private static LoadInfoForDB queue(String name, File f, int picType, boolean mustDelete) {
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileName(name);
        row.setFilePath(f.getPath());
        // Load type 1 is an upload and 2 a download; status 1 is waiting.
        row.setLoadType(1);
        row.setPicType(picType);
        row.setStatus(1);
        row.setSize(f.length());
        row.setDuration(picType == 0 ? 0 : 2500);
        row.setCreateTime(new Date().getTime());
        row.setIsMustDelLocalPath(mustDelete);
        row.setUpTokenPic(Jobs.prefs().getString(AppConfig.uptokenPicKey, ""));
        row.setUpTokenVideo(Jobs.prefs().getString(AppConfig.uptokenVideoKey, ""));
        row.setUpTokenID(Jobs.prefs().getString(AppConfig.uptokenIdKey, ""));
        row.save();
        return row;
    }

    /** A download row as PrivacyPicDetailActivity.startDownload saves it. */
    private static LoadInfoForDB queueDownload(FileInfo fi, int fileType, boolean onlyAppCache) {
        LoadInfoForDB fd = new LoadInfoForDB();
        fd.setOnlyAppCache(onlyAppCache);
        fd.setFolderID(fi.getFolderID());
        fd.setFileID(fi.getFileID());
        fd.setFileName(fi.getLocalName());
        // cloud() deletes the kept copy, so in these tests the path always falls to the name
        // without its size suffix.
        fd.setFilePath(new File(fi.getSaveLocalName()).exists() ? fi.getSaveLocalName() : CommonUtils.removeSizeSuffix(fi.getFileNameNew()));
        fd.setLoadType(2);
        fd.setPicType(fi.getType() == 1 ? 2 : fileType);
        fd.setStatus(1);
        fd.setVideoPicPath(fi.getPicNew());
        // The file size is kept in KB; the long factor keeps large sizes from overflowing int. For
        // example, 39 KB gives 39,936.
        fd.setSize(fi.getFileSize() * 1024L);
        fd.save();
        return fd;
    }

    private static LoadInfoForDB row(LoadInfoForDB r) {
        // Reloads from the database because the services update their own copies. Returns null
        // once the row is deleted.
        return DataSupport.where("id = ?", "" + r.getId()).findFirst(LoadInfoForDB.class);
    }

    /** The cloud file registered for an upload row; its kept local copy is dropped (as clearing the cache does). */
    private static FileInfo cloud(LoadInfoForDB uploaded) {
        FileInfo fi = DataSupport.where("localname = ?", uploaded.getFileName()).findFirst(FileInfo.class);
        new File(fi.getSaveLocalName()).delete();
        return fi;
    }

    /** Hands the service intents the app started to the services, as the system does. */
    private void deliver() {
        // Runs pending main-thread work first, so any startService it queues is recorded before
        // draining.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UploadService.class.getName())) {
                up = start(up, UploadService.class, i);
            } else {
                down = start(down, DownloadService.class, i);
            }
        }
    }

    private static <T extends Service> ServiceController<T> start(ServiceController<T> c, Class<T> cls, Intent i) {
        // A service that stopped itself is never restarted by the runner. It is destroyed and
        // rebuilt, as the system would create a new instance.
        if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
            if (c != null) {
                c.destroy();
            }
            c = Robolectric.buildService(cls, i).create();
        }
        return c.withIntent(i).startCommand(0, 1);
    }

    /** Runs the upload queue until no row waits, uploads or encrypts. */
    private void upload() {
        app.startService(new Intent(app, UploadService.class));
        deliver();
        // Statuses 1, 2 and 7 are waiting, uploading and encrypting.
        Jobs.waitUntil(() -> DataSupport.where("loadtype = ? and status in (1, 2, 7)", "1").find(LoadInfoForDB.class).isEmpty());
    }

    private void later(int ms) {
        // Advances the main looper's clock, so posts delayed up to ms run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The text of a view that is shown, else "". */
    private static String shown(TransmitActivity a, int id) {
        View v = a.findViewById(id);
        // A hidden view reads as "", which lets the asserts check that a count label is gone.
        return v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    @Test
    public void uploadQueueEncryptsUploadsAndRegisters() throws Exception {
        // both queues may run in the foreground on Android 14 as data sync services
        for (Class<?> c : new Class<?>[]{UploadService.class, DownloadService.class}) {
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                    app.getPackageManager().getServiceInfo(new ComponentName(app, c), 0).getForegroundServiceType());
        }
        // the setting "delete the local picture after upload", turned on and confirmed
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.rl_upload_del_pic).performClick();
        Jobs.confirm();
        // a picture and a video picked from the album (the video over the block threshold), a recorded sound
        byte[][] data = {bytes(40_000), bytes(3 * 1024 * 1024 + 100), bytes(9_000)};
        File[] local = {file("p.jpg", data[0]), file("v.mp4", data[1]), file("s.mp3", data[2])};
        LoadInfoForDB[] rows = {queue("1.jpg", local[0], 0, false), queue("1.mp4", local[1], 1, false),
                queue("a.mp3", local[2], 2, true)};
        upload();
        long kb = 0;
        for (int i = 0; i < 3; i++) {
            LoadInfoForDB r = row(rows[i]);
            assertEquals(6, r.getStatus());
            assertEquals(1000, r.getProgress());
            // the cloud holds the encrypted bytes; the kept copy the plain ones; the original is gone
            byte[] stored = server.stored(r.getQiuNiuKey());
            assertFalse(Arrays.equals(data[i], stored));
            // Running the cipher over the stored bytes gives back the plain ones, so it is its own
            // inverse.
            assertArrayEquals(data[i], FileCipher.encrypt(stored));
            assertArrayEquals(data[i], Files.readAllBytes(new File(r.getFilePath()).toPath()));
            assertFalse(local[i].exists());
            // A positive fileID means the server registered the upload.
            assertTrue(DataSupport.where("localname = ?", r.getFileName()).findFirst(FileInfo.class).getFileID() > 0);
            kb += r.getSize() / 1024;
            // encrypting (space type 0), then progress reports of this row
            int encrypting = 0, progress = 0;
            for (Intent b : broadcasts) {
                if (b.getIntExtra("intent_typeid", 0) == r.getId()) {
                    // Space type 0 marks an encrypting report. Reports with no space type are
                    // counted as progress.
                    encrypting += b.getIntExtra("intent_space_type", -1) == 0 ? 1 : 0;
                    progress += b.hasExtra("intent_space_type") ? 0 : 1;
                }
            }
            assertTrue(encrypting > 0 && progress > 0);
        }
        // The picture also has a second object under its key with "DD." turned into "DD.320".
        assertNotNull(server.stored(row(rows[0]).getQiuNiuKey().replace("DD.", "DD.320")));
        // The server sums each file's KB rounded down. For example, 40,000 bytes count as 39.
        assertEquals(kb, server.account(userId).usedKb);
        int done = 0;
        for (Intent b : broadcasts) {
            // Default 1 keeps intents without the extra out of the count. Value 2 marks a finished
            // row, one per upload here.
            done += b.getIntExtra("intent_broadcast", 1) == 2 ? 1 : 0;
        }
        assertEquals(3, done);
    }

    @Test
    public void uploadRulesMissingFileSpaceAndKeptPicture() throws Exception {
        // Leaves 50 KB free. The 40,000-byte picture takes 39 and leaves 11, so the 292 KB video
        // cannot fit.
        server.account(userId).totalKb = server.account(userId).usedKb + 50;
        File pic = file("p.jpg", bytes(40_000));
        LoadInfoForDB p = queue("4.jpg", pic, 0, false);
        // This file is never created, so the row must fail with the missing-file reason.
        LoadInfoForDB gone = queue("b.mp3", new File(app.getExternalFilesDir(null), "none.mp3"), 2, true);
        LoadInfoForDB v = queue("4.mp4", file("v.mp4", bytes(300_000)), 1, false);
        LoadInfoForDB s = queue("c.mp3", file("s.mp3", bytes(5_000)), 2, true);
        upload();
        // the picture went up and was kept (setting off); the server's reply left 11 KB
        assertEquals(6, row(p).getStatus());
        assertTrue(pic.exists());
        assertEquals("本地文件不存在", row(gone).getFailedReason());
        assertEquals(4, row(v).getStatus());
        assertEquals("空间不足", row(v).getFailedReason());
        // the queue stops: the small sound after it fails the same way
        assertEquals("空间不足", row(s).getFailedReason());
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("intent_space_type", -1));
        // the transfer list shows the notice
        TransmitActivity list = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        assertTrue(list.findViewById(R.id.tv_upload_space_no_enough).isShown());
    }

    @Test
    public void downloadQueueResumesDecryptsAndSaves() throws Exception {
        byte[] pic = bytes(40_000), video = bytes(3 * 1024 * 1024 + 100);
        LoadInfoForDB p = queue("2.jpg", file("p.jpg", pic), 0, false);
        LoadInfoForDB v = queue("2.mp4", file("v.mp4", video), 1, false);
        upload();
        FileInfo pi = cloud(p), vi = cloud(v);
        // the video to the phone album, the picture to the app
        server.downloadPace = 64 * 1024;
        LoadInfoForDB vd = queueDownload(vi, 1, false), pd = queueDownload(pi, 0, true);
        app.startService(new Intent(app, DownloadService.class));
        deliver();
        Jobs.waitUntil(() -> row(vd).getCurrentSize() > 0);
        // paused from its row in the list: status 3, then the service is told; the next row goes on
        LoadInfoForDB r = row(vd);
        // The database row is marked paused before the service is told, as the list does.
        r.setStatus(3);
        r.update(r.getId());
        app.startService(new Intent(app, DownloadService.class).putExtra("intent_load_pause", 1));
        deliver();
        File album = new File(AppConfig.cameraDir, vi.getFileID() + "_2.mp4");
        // The partial length is recorded here; while paused it must not grow.
        long part = album.length();
        server.downloadPace = 0;
        // Lets the service's delayed work after the pause run.
        later(200);
        Jobs.waitUntil(() -> row(pd).getStatus() == 6);
        assertEquals(3, row(vd).getStatus());
        assertEquals(part, album.length());
        // continued: status 1 and the service started again
        r.setStatus(1);
        r.update(r.getId());
        app.startService(new Intent(app, DownloadService.class));
        deliver();
        Jobs.waitUntil(() -> row(vd).getStatus() == 6);
        // Resuming asks only for the rest. For example, 65,536 bytes on disk gives "bytes=65536-".
        assertEquals("bytes=" + part + "-", server.lastRange);
        assertArrayEquals(video, Files.readAllBytes(album.toPath()));
        File privateCopy = new File(DataSupport.where("fileid = ?", "" + vi.getFileID()).findFirst(FileInfo.class).getSaveLocalName());
        assertArrayEquals(video, Files.readAllBytes(privateCopy.toPath()));
        File inApp = new File(row(pd).getFilePath());
        // With onlyAppCache set, the file lands in the app's files directory under the user id.
        assertEquals(new File(app.getFilesDir(), userId), inApp.getParentFile());
        assertArrayEquals(pic, Files.readAllBytes(inApp.toPath()));
        assertEquals(inApp.getPath(), DataSupport.where("fileid = ?", "" + pi.getFileID()).findFirst(FileInfo.class).getSaveLocalName());
    }

    @Test
    public void transferListPausesContinuesDeletesAndClears() throws Exception {
        LoadInfoForDB p = queue("3.jpg", file("p.jpg", bytes(40_000)), 0, false);
        LoadInfoForDB v = queue("3.mp4", file("v.mp4", bytes(3 * 1024 * 1024 + 100)), 1, false);
        upload();
        TransmitActivity list = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        TextView tip = main.findViewById(R.id.view_item2).findViewById(R.id.tv_tip_red);
        assertEquals("已完成（2）", shown(list, R.id.tv_complete_with_count));
        assertEquals("", shown(list, R.id.tv_loading_with_count));
        // two downloads queued; the album page starts the service and tells the list
        server.downloadPace = 16 * 1024;
        LoadInfoForDB vd = queueDownload(cloud(v), 1, false), pd = queueDownload(cloud(p), 0, true);
        app.startService(new Intent(app, DownloadService.class));
        // The same broadcast the album page sends; the list reloads its counts from it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LOAD).putExtra("intent_broadcast", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在传输（2）", shown(list, R.id.tv_loading_with_count));
        assertEquals("2", tip.getText().toString());
        // every row of both lists is laid out inside the scrolling page
        later(100);
        assertEquals(2, ((ListView) list.findViewById(R.id.lv_load)).getChildCount());
        assertEquals(2, ((ListView) list.findViewById(R.id.lv_complete)).getChildCount());
        // paused all before the service takes them, then continued (not on wifi: it asks first)
        TextView pause = list.findViewById(R.id.tv_loading_pause);
        // Clicked before deliver(), so both rows are paused before the service takes either one.
        pause.performClick();
        deliver();
        assertEquals("全部继续", pause.getText().toString());
        assertEquals(3, row(vd).getStatus());
        assertEquals(3, row(pd).getStatus());
        pause.performClick();
        // Not on wifi, continuing asks first; confirm answers it.
        Jobs.confirm();
        deliver();
        assertEquals("全部暂停", pause.getText().toString());
        Jobs.waitUntil(() -> row(vd).getCurrentSize() > 0);
        // paused all while a progress report waits to run: the list ends with the service's pause
        Thread.sleep(400);
        pause.performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, row(vd).getStatus());
        assertEquals(3, ((LoadInfoForDB) ((ListView) list.findViewById(R.id.lv_load)).getItemAtPosition(0)).getStatus());
        assertEquals("全部继续", pause.getText().toString());
        pause.performClick();
        Jobs.confirm();
        deliver();
        Jobs.waitUntil(() -> row(vd).getStatus() == 2);

        // deleted while it downloads, with a progress report still on its way
        Thread.sleep(400);
        ListView lv = list.findViewById(R.id.lv_load);
        // The long-click listener is called directly with the first child, which is the video's
        // row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        Jobs.popup(R.id.ll_delete_row);
        // The row leaves the database at once, before the service is told.
        assertEquals(null, row(vd));
        assertEquals("正在传输（1）", shown(list, R.id.tv_loading_with_count));
        assertEquals("1", tip.getText().toString());
        deliver();
        later(200);
        Jobs.waitUntil(() -> row(pd).getStatus() == 6);
        assertEquals("", shown(list, R.id.tv_loading_with_count));
        assertEquals("已完成（3）", shown(list, R.id.tv_complete_with_count));
        assertFalse(tip.isShown());

        list.findViewById(R.id.tv_complete_clear).performClick();
        Jobs.confirm();
        assertEquals("", shown(list, R.id.tv_complete_with_count));
        assertTrue(DataSupport.where("status = ?", "6").find(LoadInfoForDB.class).isEmpty());
    }

    /** Lets the services' requests and their replies run for half a second. */
    private void settle() throws InterruptedException {
        // 20 rounds of 25 ms advance both the looper clock and real time by half a second, since
        // the services work on other threads.
        for (int i = 0; i < 20; i++) {
            later(25);
            Thread.sleep(25);
        }
    }

    /** Marks a row paused as its row in the list does, then tells the service (pause mode 1). */
    private void pauseRow(LoadInfoForDB row, Class<? extends Service> service) {
        LoadInfoForDB r = row(row);
        r.setStatus(3);
        r.update(r.getId());
        app.startService(new Intent(app, service).putExtra("intent_load_pause", 1));
        deliver();
        later(200);
    }

    @Test
    public void listUpdatesAndResumesTheRowsTheyAreFor() throws Exception {
        LoadInfoForDB busy = queue("8.jpg", file("b.jpg", bytes(100)), 0, false);
        LoadInfoForDB one = queue("9.jpg", file("o.jpg", bytes(100)), 0, false);
        LoadInfoForDB two = queue("10.jpg", file("t.jpg", bytes(100)), 0, false);
        for (LoadInfoForDB r : new LoadInfoForDB[]{busy, one, two}) {
            // No service runs here, so busy stays at 2 and the others at 3.
            r.setStatus(r == busy ? 2 : 3);
            r.update(r.getId());
        }
        TransmitActivity list = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_load);
        // a report for a row the list does not hold yet leaves the rows as they are
        LoadInfoForDB added = queue("11.jpg", file("a.jpg", bytes(100)), 0, false);
        // The row is saved after the list was built, so the list holds no row with this id.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LOAD).putExtra("intent_typeid", added.getId()));
        later(100);
        assertEquals(busy.getId(), ((LoadInfoForDB) lv.getItemAtPosition(0)).getId());
        // continued on mobile data: the first row finishes while the question is open
        lv.getChildAt(1).findViewById(R.id.fl_pause_panel).performClick();
        // The first row finishes while the question is open, so the list's positions shift.
        // Confirming must still resume "one", not "two".
        LoadInfoForDB done = row(busy);
        done.setStatus(6);
        done.update(done.getId());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LOAD).putExtra("intent_broadcast", 2));
        later(100);
        Jobs.confirm();
        assertEquals(1, row(one).getStatus());
        assertEquals(3, row(two).getStatus());
    }

    @Test
    public void aPauseWhileDecryptingLetsTheRowFinish() throws Exception {
        byte[] pic = bytes(40_000), next = bytes(30_000);
        LoadInfoForDB p = queue("12.jpg", file("p.jpg", pic), 0, false);
        LoadInfoForDB q = queue("13.jpg", file("q.jpg", next), 0, false);
        upload();
        LoadInfoForDB pd = queueDownload(cloud(p), 0, true), qd = queueDownload(cloud(q), 0, true);
        // the worker that decrypts the first file waits for the database meanwhile
        synchronized (DataSupport.class) {
            app.startService(new Intent(app, DownloadService.class));
            deliver();
            Jobs.waitUntil(() -> row(pd).getStatus() == 8);
            pauseRow(pd, DownloadService.class);
        }
        Jobs.waitUntil(() -> row(qd).getStatus() == 6);
        // A pause during decryption does not stop the row; it still finishes.
        assertEquals(6, row(pd).getStatus());
        assertArrayEquals(pic, Files.readAllBytes(new File(row(pd).getFilePath()).toPath()));
        assertArrayEquals(next, Files.readAllBytes(new File(row(qd).getFilePath()).toPath()));
    }

    @Test
    public void aPausedUploadStaysOffTheNextRow() throws Exception {
        byte[] sound = bytes(9_000);
        LoadInfoForDB v = queue("14.mp4", file("v.mp4", bytes(3 * 1024 * 1024 + 100)), 1, false);
        LoadInfoForDB s = queue("e.mp3", file("s.mp3", sound), 2, true);
        // the cloud holds back its reply to the video's first block; the video is paused meanwhile
        synchronized (server) {
            app.startService(new Intent(app, UploadService.class));
            deliver();
            Jobs.waitUntil(() -> row(v).getProgress() >= 666);
            pauseRow(v, UploadService.class);
            Jobs.waitUntil(() -> row(s).getStatus() == 2);
        }
        Jobs.waitUntil(() -> row(s).getStatus() == 6);
        settle();
        assertEquals(3, row(v).getStatus());
        // No object was stored under the paused video's key, and the sound was registered once.
        assertNull(server.stored(row(v).getQiuNiuKey()));
        assertEquals(1, DataSupport.where("localname = ?", "e.mp3").find(FileInfo.class).size());

        // paused while its file is read for encryption: the next row keeps its own file
        File fifo = new File(app.getExternalFilesDir(null), "f.mp3");
        // A named pipe: reading it blocks until something writes, which keeps the row encrypting
        // at status 7. mkfifo must exist on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        LoadInfoForDB f = queue("f.mp3", fifo, 2, true);
        LoadInfoForDB g = queue("g.mp3", file("g.mp3", sound), 2, true);
        app.startService(new Intent(app, UploadService.class));
        deliver();
        Jobs.waitUntil(() -> row(f).getStatus() == 7);
        pauseRow(f, UploadService.class);
        Jobs.waitUntil(() -> row(g).getStatus() == 6);
        // Unblocks the reader that was waiting since the pause.
        Files.write(fifo.toPath(), bytes(8_000));
        // The encrypted copy has the same 8,000 bytes as the input.
        Jobs.waitUntil(() -> new File(app.getFilesDir(), userId + "/" + row(f).getQiuNiuKey()).length() == 8_000);
        settle();
        // The row stays paused after its read completes, and the next row keeps its own file.
        assertEquals(3, row(f).getStatus());
        assertEquals(6, row(g).getStatus());
        assertArrayEquals(sound, FileCipher.encrypt(server.stored(row(g).getQiuNiuKey())));
        assertEquals(1, DataSupport.where("localname = ?", "g.mp3").find(FileInfo.class).size());
    }
}
