package com.quaravik.camera.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;

import java.io.File;

/**
 * Records a video with the camera and microphone into AppConfig.videoDir and returns its path as
 * intent_path (RESULT_OK). CAMERA and RECORD_AUDIO are granted by the caller.
 */
public class RecorderVideoActivity extends BaseActivityForPrivacy implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private TextView recordView;
    private Camera camera;
    private MediaRecorder recorder;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_video);
        holder = ((SurfaceView) findViewById(R.id.sv_recorder_video)).getHolder();
        holder.addCallback(this);
        recordView = (TextView) findViewById(R.id.tv_record_video);
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    start();
                } else {
                    stop();
                }
            }
        });
    }

    private void openCamera() {
        // Called from both surfaceCreated and start, so it must do nothing when the camera is
        // already open.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview; the file gets its rotation from
            // setOrientationHint.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.video_record_failed, Toast.LENGTH_SHORT).show();
            release();
        }
    }

    private void start() {
        openCamera();
        if (camera == null) {
            return;
        }
        new File(AppConfig.videoDir).mkdirs();
        path = AppConfig.videoDir + "video_" + System.currentTimeMillis() + ".mp4";
        try {
            // unlock must come before setCamera so MediaRecorder can take the camera. The setters
            // then follow MediaRecorder's required order: sources, format, encoders, then prepare
            // and start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The camera must support 640x480. If it does not, prepare or start throws and the
            // take is dropped.
            recorder.setVideoSize(640, 480);
            // 2 * 1024 * 1024 = 2,097,152 bits per second, about 2 Mbit/s.
            recorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            recorder.setOrientationHint(90);
            recorder.setOutputFile(path);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            recordView.setText(R.string.video_record_stop);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.video_record_failed, Toast.LENGTH_SHORT).show();
            release();
            // path is set before the try, so the partial file can be deleted here.
            new File(path).delete();
        }
    }

    private void stop() {
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: no valid file.
            ok = false;
        }
        // Camera and recorder are freed before the result is returned.
        release();
        if (ok) {
            setResult(RESULT_OK, new Intent().putExtra("intent_path", path));
            finish();
        } else {
            new File(path).delete();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Every release resets the button to its start label.
        recordView.setText(R.string.video_record_start);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops an unfinished take.
        if (recorder != null) {
            release();
            new File(path).delete();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // A running recorder owns the camera, so only an idle camera is released here.
        if (recorder == null) {
            release();
        }
    }
}
