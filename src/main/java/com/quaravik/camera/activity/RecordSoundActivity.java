/*
 * Records a voice clip or plays an existing audio file, and saves a recording as an upload entry.
 * onCreate reads a file path and a mode from the intent, findById binds the views and sets up the
 * starting mode, and onClickListener wires the controls. The integer state field drives the single
 * record button through preparing, recording, waiting, playing and paused. The shared
 * AudioRecorder's listener, set in onResume, moves the screen to playback when a recording
 * finishes. Saving writes a LoadInfoForDB row, starts UploadService, sends a local broadcast and
 * closes the activity.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.service.RecordService;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.AudioPlayer;
import com.quaravik.camera.util.AudioRecorder;
import com.quaravik.camera.util.CommonUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Date;
import java.util.List;

public class RecordSoundActivity extends BaseActivityForPrivacy {


    private ImageView closeButton;
    private TextView titleText;
    private LinearLayout recordPanel;
    private LinearLayout playPanel;

    private TextView recordTimeText;
    private SeekBar progressBar;

    private TextView currentTimeText;
    private TextView totalTimeText;

    private TextView deleteButton;
    private TextView saveButton;
    private ImageView recordButton;

    /**
     * Besides the listed values, the click handler also uses 4 for paused playback, and 3 and 4
     * switch back and forth on each tap.
     */
    private int state = 0;//0 准备录音 1 录音中 2 等待播放 3 播放中
    /**
     * Comes from the "intent_path" extra, is replaced by the recorder's path when a recording
     * finishes, and is set to "" when delete removes the file.
     */
    private String filePath;
    /**
     * Read from "intent_record_type" with 0 as the default, so a missing extra opens the recorder.
     */
    private int recordType; //0 录音 1 音频
    private AudioRecorder recorder;
    private AudioPlayer player;
    /**
     * Replaced on every player.load call; seeking and progress reporting read the total length
     * from it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * In milliseconds, taken from mediaPlayer in onRecordFinished and stored in the saved entry.
     */
    private int duration;//总时长
    /**
     * Assigned in showSaveDialog before the dialog's cancel and confirm listeners can run.
     */
    private AlertDialog dialog;
    private String audioName = "";//音频文件名称不带后缀


    /**
     * Besides binding views, picks the starting mode. Recording mode waits in state 0. Playback
     * mode loads filePath and starts at once, in state 3, so the first tap pauses.
     */
    private void findById(){
        closeButton = (ImageView) findViewById(R.id.iv_close);

        titleText = (TextView) findViewById(R.id.toolbar_title);

        recordPanel = (LinearLayout) findViewById(R.id.ll_record_panel);
        playPanel = (LinearLayout) findViewById(R.id.ll_play_panel);

        recordTimeText = (TextView) findViewById(R.id.tv_record_time);

        progressBar = (SeekBar) findViewById(R.id.sb_record);
        currentTimeText = (TextView) findViewById(R.id.tv_play_current_time);
        totalTimeText = (TextView) findViewById(R.id.tv_play_total_time);

        deleteButton = (TextView) findViewById(R.id.tv_record_del);
        saveButton = (TextView) findViewById(R.id.tv_record_save);

        recordButton = (ImageView) findViewById(R.id.iv_record);

        recorder = AudioRecorder.getInstance();
        player = new AudioPlayer();

        if(recordType == 0){
            state = 0;
            titleText.setText(R.string.start_record);
            recordPanel.setVisibility(View.VISIBLE);
            playPanel.setVisibility(View.GONE);

            recordTimeText.setText("00:00:00");
        }else if(recordType == 1){
            state = 3;
            recordButton.setImageResource(R.drawable.i_pause);
            titleText.setText(R.string.record_play);
            recordPanel.setVisibility(View.GONE);
            playPanel.setVisibility(View.VISIBLE);

            mediaPlayer = player.load(filePath);
            player.start();

            currentTimeText.setText("00:00");
            // getDuration is in milliseconds and formatDuration takes whole seconds, so 65400 ms
            // is shown as 65 s.
            totalTimeText.setText(CommonUtils.formatDuration(mediaPlayer.getDuration()/1000));
       }
    }

    private void onClickListener(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a synthetic back press with repeat count 0, so the cleanup in onKeyDown
                // runs just as it does for the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only onGranted moves to state 1. A denial leaves state 0, so the next tap asks
                // for the permission again.
                if(state == 0){
                    Acp.getInstance(RecordSoundActivity.this.mContext).request(new AcpOptions.Builder()
                                    .setPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO})
                                    .setDeniedMessage(mContext.getString(R.string.denied_msg_audio))
                                    .setRationalMessage(mContext.getString(R.string.ration_msg_audio))
                                    .build(),
                            new AcpListener() {
                                @Override
                                public void onGranted() {
                                    state = 1;

                                    // This activity never starts the recorder itself. It starts
                                    // RecordService and learns of progress through the recorder
                                    // listener.
                                    Intent intent = new Intent(RecordSoundActivity.this.mContext, RecordService.class);
                                    CommonUtils.startServiceCompat(mContext,intent);

                                    titleText.setText(R.string.be_recording);
                                    recordButton.setImageResource(R.drawable.i_record_ok);

                                }

                                @Override
                                public void onDenied(List<String> list) {

                                }
                            });
                }else if(state == 1){
                    // State is not changed here. It becomes 2 only when the recorder's
                    // onRecordFinished callback arrives.
                    recorder.stop();

                    Intent intent = new Intent(RecordSoundActivity.this.mContext, RecordService.class);
                    stopService(intent);

                }else if(state == 2){
                    // State 2 follows a finished recording or a completed playback, and in both
                    // cases the file has just been loaded, so playback starts from the beginning.
                    recordButton.setImageResource(R.drawable.i_pause);
                    titleText.setText(R.string.record_play);
                    state = 3;
                    player.start();
                }else if(state == 3){
                    recordButton.setImageResource(R.drawable.i_play);
                    titleText.setText(R.string.record_play_pause);
                    state = 4;
                    player.pause();
                }else if(state == 4){
                    recordButton.setImageResource(R.drawable.i_pause);
                    titleText.setText(R.string.record_play);
                    state = 3;
                    player.start();
                }
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Progress is treated as a percentage. For example, 25 of an 80000 ms clip
                    // gives 20000 ms and shows 20 s. Multiplying before dividing keeps integer
                    // precision. If nothing is loaded yet, the resulting exception is only
                    // printed.
                    int seekMs = seekBar.getProgress()*mediaPlayer.getDuration()/100;
                    int second = seekMs/1000;
                    currentTimeText.setText(CommonUtils.formatDuration(second));
                    mediaPlayer.seekTo(seekMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to state 0 and the recording panel. The file is removed only if it
                // exists, and filePath is cleared only in that case.
                state = 0;
                player.stop();
                if(new File(filePath).exists()){
                    new File(filePath).delete();
                    filePath = "";
                }
                duration = 0;

                playPanel.setVisibility(View.GONE);
                progressBar.setProgress(0);
                currentTimeText.setText("00:00");
                totalTimeText.setText("");
                recordButton.setImageResource(R.drawable.i_record);
                recordPanel.setVisibility(View.VISIBLE);
                recordTimeText.setText("00:00:00");
                titleText.setText(R.string.start_record);

                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proposes a default name from a counter kept in preferences, plus one. A counter
                // of 3, for example, gives a name built with 4. The counter itself advances only
                // if the user keeps that name.
                final int num = mPreferences.getInt("audio_name_num" , 0);
                audioName = mContext.getResources().getString(R.string.audio_name_with_num,(num+1));
                showSaveDialog();
            }
        });

        player.setListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                // progress is the playback position in ms. A position of 30000 in a 120000 ms clip
                // shows 30 s and sets the bar to 25.
                currentTimeText.setText(CommonUtils.formatDuration(progress/1000));
                int percent = progress*100/mediaPlayer.getDuration();
                progressBar.setProgress(percent);
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onComplete() {
                // Reloads the file so that the next tap in state 2 can start playback again from
                // the start.
                state = 2;
                mediaPlayer = player.load(filePath);
                recordButton.setImageResource(R.drawable.i_play);
                titleText.setText(R.string.record_wait_play);
                progressBar.setProgress(0);
                currentTimeText.setText("00:00");
            }

            @Override
            public void onPause() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_sound);

        // Both extras must be read before findById, because it branches on recordType and may load
        // filePath.
        filePath = getIntent().getStringExtra("intent_path");
        recordType = getIntent().getIntExtra("intent_record_type",0);
        findById();
        onClickListener();


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { //重复，是指的是否长按
            // In recording mode, cancels the recorder, stops the service and playback, and deletes
            // any file at filePath, so an unsaved recording is discarded. Saving leaves through
            // finish() in the dialog and skips this path.
            if(recordType == 0){
                recorder.cancel();

                Intent intent = new Intent(mContext, RecordService.class);
                stopService(intent);
                player.stop();

                if(!TextUtils.isEmpty(filePath)){
                    try {
                        new File(filePath).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(recordType == 1){
                // In playback mode the file is only stopped, not deleted.
                player.stop();
            }
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is set again each time the activity resumes. onDestroy clears it, so the
        // shared recorder stops calling into a destroyed activity.
        registerRecorderCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recorder.setListener(null);
    }

    private void registerRecorderCallback(){
        recorder.setListener(new AudioRecorder.RecorderListener() {
            @Override
            public void onAmplitude(double amplitude, int duration) {
                // Shows seconds through formatDuration, then two-digit hundredths. For example,
                // 65430 ms gives 65 s and ":43", and 65070 ms gives ":07".
                String time = CommonUtils.formatDuration(duration/1000);
                time += ":"+((duration%1000/10<10)?("0"+(duration%1000/10)):(duration%1000/10+""));
                recordTimeText.setText(time);
            }

            @Override
            public void onRecordFinished(String filePath, int duration) {
                state = 2;
                // The parameter shadows the field, so the field must be qualified.
                RecordSoundActivity.this.filePath = filePath;
                mediaPlayer = player.load(RecordSoundActivity.this.filePath);

                // The stored duration comes from the loaded player, not from the callback's
                // duration argument.
                RecordSoundActivity.this.duration = mediaPlayer.getDuration();
                recordButton.setImageResource(R.drawable.i_play);
                titleText.setText(R.string.record_wait_play);
                recordTimeText.setText("00:00:00");

                recordPanel.setVisibility(View.GONE);
                playPanel.setVisibility(View.VISIBLE);

                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                currentTimeText.setText("00:00");
                totalTimeText.setText(CommonUtils.formatDuration(RecordSoundActivity.this.duration/1000));
            }
        });

    }

    /**
     * The confirm button starts disabled, and the watcher enables it only for text that is
     * non-empty after trimming. The default name is set after the watcher is added, so a prefilled
     * name enables confirm straight away.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        final EditText input = (EditText) view.findViewById(R.id.et);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        final TextView confirmView = (TextView) view.findViewById(R.id.tv_confirm);
        confirmView.setEnabled(false);
        confirmView.setTextColor(getResources().getColor(R.color.text_color_gray));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString().trim())){
                    confirmView.setEnabled(false);
                    confirmView.setTextColor(getResources().getColor(R.color.text_color_gray));
                }else {
                    confirmView.setEnabled(true);
                    confirmView.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });

        input.setText(audioName);
        input.setSelection(input.length());
        titleView.setText(R.string.audio_name);
        input.setHint(R.string.audio_name_hint);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = input.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    CommonUtils.showToastById(mContext, R.string.please_input_audio_name_name);
                    return;
                }

                // Keeping the proposed name uses up its number, so the next save proposes the
                // following one. A custom name leaves the counter alone.
                if (name.equals(audioName)) {
                    final int num = mPreferences.getInt("audio_name_num" , 0);
                    mPreferences.edit().putInt("audio_name_num" , num+1).commit();
                }

                audioName = name;

                // Builds the upload entry: the name plus ".mp3", the file's length in bytes, the
                // duration in ms and the creation time in epoch ms. The upload tokens come from
                // preferences and default to "".
                LoadInfoForDB loadInfoForDB = new LoadInfoForDB();

                loadInfoForDB.setFileName(audioName + ".mp3");
                loadInfoForDB.setFolderID(0);
                loadInfoForDB.setFilePath(filePath);
                loadInfoForDB.setLoadType(1);
                loadInfoForDB.setPicType(2);
                loadInfoForDB.setStatus(1);

                //计算文件大小
                loadInfoForDB.setSize(new File(filePath).length());

                loadInfoForDB.setDuration(duration);
                loadInfoForDB.setCreateTime(new Date().getTime());
                loadInfoForDB.setIsMustDelLocalPath(true);
                loadInfoForDB.setUpTokenPic(mPreferences.getString(AppConfig.uptokenPicKey, ""));
                loadInfoForDB.setUpTokenVideo(mPreferences.getString(AppConfig.uptokenVideoKey, ""));
                loadInfoForDB.setUpTokenID(mPreferences.getString(AppConfig.uptokenIdKey, ""));

                // The row is saved before UploadService starts, so the service can find the new
                // entry.
                loadInfoForDB.save();

                if(MainTabActivity.getInstance() != null){
                    MainTabActivity.getInstance().selectTransmitTab();
                }

                Intent intent = new Intent(RecordSoundActivity.this.mContext, UploadService.class);
                CommonUtils.startServiceCompat(RecordSoundActivity.this.mContext,intent);

                // Carries an "intent_broadcast" value of 0 to local receivers of this action.
                Intent intentNotify = new Intent("com.quaravik.camera .load");
                intentNotify.putExtra("intent_broadcast", 0);
                LocalBroadcastManager.getInstance(RecordSoundActivity.this.mContext).sendBroadcast(intentNotify);

                dialog.dismiss();

                RecordSoundActivity.this.finish();
            }

        });

        // The field must be set before the cancel or confirm listeners dismiss it.
        dialog = builder.create();
        dialog.show();
        CommonUtils.showKeyboard(input);

    }
}
