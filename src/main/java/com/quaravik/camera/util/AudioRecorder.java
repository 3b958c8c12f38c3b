package com.quaravik.camera.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quaravik.camera.application.AppConfig;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into AppConfig.recordDir. onAmplitude comes on the main thread every
 * 100 ms while recording; onRecordFinished comes from stop(), which the screen calls.
 */
public class AudioRecorder {
    private static final int TICK_MS = 100;
    /**
     * One recorder for the process. getInstance is synchronized so two threads cannot create two.
     */
    private static AudioRecorder instance;

    private MediaRecorder recorder;
    private String filePath;
    private long startTime;
    private Handler handler;
    private RecorderListener listener;

    public interface RecorderListener {
        void onAmplitude(double amplitude, int duration);

        void onRecordFinished(String filePath, int duration);
    }

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            // getMaxAmplitude gives the peak since its previous call, so each tick reports the
            // peak of roughly the last 100 ms. For example, 100 gives 40 dB and 32767 about 90.3
            // dB.
            int amp = recorder.getMaxAmplitude();
            // Decibels relative to amplitude 1; silence gives 0.
            double db = amp > 1 ? 20 * Math.log10(amp) : 0;
            if (listener != null) {
                listener.onAmplitude(db, elapsed());
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Starts a new recording; does nothing while one is running.
     */
    public void start() {
        // A non-null recorder is the only "recording" state. It is cleared on every failed start,
        // stop and cancel.
        if (recorder != null) {
            return;
        }
        File dir = new File(AppConfig.recordDir);
        dir.mkdirs();
        // The millisecond time in the name keeps successive recordings apart.
        filePath = new File(dir, "record_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            new File(filePath).delete();
            return;
        }
        // The clock starts only after a successful start, so durations leave out setup time.
        startTime = SystemClock.elapsedRealtime();
        // finish() uses this handler. It is always set whenever the recorder stays non-null.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Ends the recording and reports the file; does nothing when idle. A recording too short to
     * stop is deleted without a report.
     */
    public void stop() {
        if (recorder == null) {
            return;
        }
        // Milliseconds, measured before stopping so the stop call itself is not counted.
        int duration = elapsed();
        if (!finish()) {
            new File(filePath).delete();
            return;
        }
        if (listener != null) {
            listener.onRecordFinished(filePath, duration);
        }
    }

    /**
     * Ends the recording and deletes its file, with no callback; does nothing when idle.
     */
    public void cancel() {
        if (recorder == null) {
            return;
        }
        finish();
        new File(filePath).delete();
    }

    private int elapsed() {
        // Milliseconds since start. The int holds about 24 days.
        return (int) (SystemClock.elapsedRealtime() - startTime);
    }

    /** Stops and releases the recorder; false when the recorder failed to stop (too short). */
    private boolean finish() {
        handler.removeCallbacks(tick);
        boolean ok = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, as
            // with a very short take.
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        // Released whether or not stop succeeded, so the recorder always returns to idle.
        release();
        return ok;
    }

    private void release() {
        // Callers have already checked that the recorder is non-null.
        recorder.release();
        recorder = null;
    }
}
