package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.service.RecordService;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.AudioRecorder;
import com.quaravik.camera.view.jcvideoplayer.FullScreenActivity;
import com.quaravik.camera.view.jcvideoplayer.JCVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/** The capture jobs (photo, video, sound, full-screen player): camera, microphone and player are Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    private BackendServer server;
    private Application app;
    private MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        AppConfig.mode = 1;
        BaseActivity.mIsPausePrivate = false;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // every media file plays for 2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Jobs.signUp();
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // external storage stays where AppConfig (loaded in an earlier test) put its folders
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Paths.get(AppConfig.imageDir.substring(0, AppConfig.imageDir.indexOf("/Android/"))));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The camera tab that MainTabActivity hosts (tab 0); its first start shows the tip. */
    private CameraOperationActivity cameraTab() {
        CameraOperationActivity tab = Robolectric.buildActivity(CameraOperationActivity.class).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        if (tip != null && tip.isShowing()) {
            tip.findViewById(R.id.tv_confirm1).performClick();
        }
        return tab;
    }

    private ShadowActivity.IntentForResult shoot(CameraOperationActivity tab, int item) {
        tab.findViewById(R.id.tv_phone_shoot).performClick();
        Jobs.popup(item);
        return shadowOf(tab).getNextStartedActivityForResult();
    }

    @Test
    public void takePhoto() throws Exception {
        CameraOperationActivity tab = cameraTab();
        ShadowActivity.IntentForResult shot = shoot(tab, R.id.ll_take_pic);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes the picture through the content uri it was given
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
            o.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        assertTrue(BaseActivity.mIsPausePrivate);
        shadowOf(tab).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle(600);
        assertFalse(BaseActivity.mIsPausePrivate);

        LoadInfoForDB row = DataSupport.findFirst(LoadInfoForDB.class);
        assertEquals("1.jpg", row.getFileName());
        assertEquals(0, row.getPicType());
        assertEquals(1, row.getStatus());
        assertEquals(5, row.getSize());
        assertEquals(5, new File(row.getFilePath()).length());
        assertEquals(2, main.getTabHost().getCurrentTab());
    }

    @Test
    public void recordVideo() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CameraOperationActivity tab = cameraTab();
        ShadowActivity.IntentForResult go = shoot(tab, R.id.ll_take_video);
        RecorderVideoActivity rec = Jobs.open(RecorderVideoActivity.class, go.intent);
        TextView button = rec.findViewById(R.id.tv_record_video);
        button.performClick();
        assertEquals(rec.getString(R.string.video_record_stop), button.getText().toString());
        button.performClick();
        assertTrue(rec.isFinishing());
        String path = shadowOf(rec).getResultIntent().getStringExtra("intent_path");
        assertTrue(path.startsWith(AppConfig.videoDir) && path.endsWith(".mp4"));
        // the encoder's output
        Files.write(new File(path).toPath(), new byte[300]);

        shadowOf(tab).receiveResult(go.intent, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
        LoadInfoForDB row = DataSupport.findFirst(LoadInfoForDB.class);
        assertEquals("1.mp4", row.getFileName());
        assertEquals(1, row.getPicType());
        assertEquals(path, row.getFilePath());
        assertEquals(300, row.getSize());
        assertEquals(2000, row.getDuration());
        assertEquals(2, main.getTabHost().getCurrentTab());

        // the main screen's upload menu records too; the players that read the lengths are released
        main.findViewById(R.id.ll_upload).performClick();
        Jobs.popup(R.id.ll_phone_shoot);
        Jobs.popup(R.id.ll_take_video);
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecorderVideoActivity.class.getName(), again.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, new Intent().putExtra("intent_path", path));
        assertEquals("2.mp4", DataSupport.order("id desc").findFirst(LoadInfoForDB.class).getFileName());
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /** The next service start asked for of that class (MainTabActivity starts UploadService too). */
    private Intent started(Class<?> service) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null
                && !next.getComponent().getClassName().equals(service.getName())) {
        }
        return next;
    }

    /** Starts a take through RecordService; returns the file the microphone stand-in writes. */
    private File startRecording(RecordSoundActivity screen) throws Exception {
        screen.findViewById(R.id.iv_record).performClick();
        Robolectric.buildService(RecordService.class, started(RecordService.class)).create().startCommand(0, 1);
        Field f = AudioRecorder.class.getDeclaredField("filePath");
        f.setAccessible(true);
        File take = new File((String) f.get(AudioRecorder.getInstance()));
        Files.write(take.toPath(), new byte[200]);
        idle(1550);
        assertTrue(((TextView) screen.findViewById(R.id.tv_record_time)).getText().toString().startsWith("00:01:"));
        return take;
    }

    private File record(RecordSoundActivity screen) throws Exception {
        File take = startRecording(screen);
        screen.findViewById(R.id.iv_record).performClick();
        return take;
    }

    @Test
    public void recordPlayAndSaveSound() throws Exception {
        cameraTab().findViewById(R.id.tv_record_sound).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        RecordSoundActivity screen = Jobs.open(RecordSoundActivity.class, start);
        TextView title = screen.findViewById(R.id.toolbar_title);

        // a first take is discarded
        File first = record(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_record_del).getVisibility());
        screen.findViewById(R.id.tv_record_del).performClick();
        assertFalse(first.exists());
        assertEquals(screen.getString(R.string.start_record), title.getText().toString());

        File take = record(screen);
        assertEquals("00:02", ((TextView) screen.findViewById(R.id.tv_play_total_time)).getText().toString());
        screen.findViewById(R.id.iv_record).performClick();
        assertEquals(screen.getString(R.string.record_play), title.getText().toString());
        idle(2100);
        assertEquals(screen.getString(R.string.record_wait_play), title.getText().toString());

        screen.findViewById(R.id.tv_record_save).performClick();
        Dialog named = ShadowDialog.getLatestDialog();
        assertEquals("录音1", ((EditText) named.findViewById(R.id.et)).getText().toString());
        named.findViewById(R.id.tv_confirm).performClick();
        assertTrue(screen.isFinishing());
        LoadInfoForDB row = DataSupport.findFirst(LoadInfoForDB.class);
        assertEquals("录音1.mp3", row.getFileName());
        assertEquals(take.getPath(), row.getFilePath());
        assertEquals(2, row.getPicType());
        assertEquals(200, row.getSize());
        assertEquals(2000, row.getDuration());
        assertEquals(1, Jobs.prefs().getInt("audio_name_num", 0));
        assertNotNull(started(UploadService.class));
        assertEquals(2, main.getTabHost().getCurrentTab());
    }

    @Test
    public void firstStartTipAndSecretOperationPage() {
        CameraOperationActivity tab = Robolectric.buildActivity(CameraOperationActivity.class).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.fist_start_tip_title),
                ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        tip.findViewById(R.id.tv_confirm1).performClick();
        assertFalse(tip.isShowing());
        assertFalse(Jobs.prefs().getBoolean(AppConfig.firstStartKey, true));
        ShadowDialog.reset();
        tab = Robolectric.buildActivity(CameraOperationActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());

        TextView button = tab.findViewById(R.id.tv_secret_operation);
        button.performClick();
        SecretOperationActivity page = Jobs.open(SecretOperationActivity.class, shadowOf(tab).getNextStartedActivity());
        assertEquals(button.getText().toString(), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        page.findViewById(R.id.toolbar_iv_left).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void cancelledShotAndClosedRecordingQueueNothing() throws Exception {
        CameraOperationActivity tab = cameraTab();
        ShadowActivity.IntentForResult shot = shoot(tab, R.id.ll_take_pic);
        shadowOf(tab).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        idle(600);
        assertFalse(BaseActivity.mIsPausePrivate);

        RecordSoundActivity screen = Robolectric.buildActivity(RecordSoundActivity.class).setup().get();
        File take = startRecording(screen);
        screen.findViewById(R.id.iv_close).performClick();
        assertFalse(take.exists());
        assertTrue(screen.isFinishing());
        assertNull(DataSupport.findFirst(LoadInfoForDB.class));
        assertEquals(0, main.getTabHost().getCurrentTab());
    }

    @Test
    public void playVideoFullScreen() throws Exception {
        File video = new File(app.getExternalFilesDir(null), "v.mp4");
        Files.write(video.toPath(), new byte[100]);
        LoadInfoForDB row = new LoadInfoForDB();
        row.setFileName("1.mp4");
        row.setFilePath(video.getPath());
        row.setLoadType(1);
        row.setPicType(1);
        row.setStatus(1);
        row.save();
        TransmitActivity transfers = Robolectric.buildActivity(TransmitActivity.class).setup().get();
        ListView list = transfers.findViewById(R.id.lv_load);
        list.performItemClick(null, 0, 0);
        FullScreenActivity screen = Jobs.open(FullScreenActivity.class, shadowOf(transfers).getNextStartedActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        JCVideoPlayer player = screen.findViewById(R.id.jcvideoplayer);
        idle(100);
        // playing: the start button is hidden
        assertEquals(View.GONE, player.startButton.getVisibility());
        idle(2100);
        assertTrue(screen.isFinishing());
    }
}
