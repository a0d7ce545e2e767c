/*
 * Shows up to four live camera views and drives each one's playback, audio, snapshots, recordings
 * and pan-tilt moves. A pick for a view returns through onActivityResult, which fills that view's
 * slot in mInfo from the shared camera and device lists and then runs StartPlay on a new thread.
 * StartPlay attaches the camera to the view's monitor, registers this activity as the camera's
 * listener and connects when no session exists. Camera callbacks update per-slot stream stats and
 * append raw frames to an open recording, and they post status changes as Messages to the handler,
 * which updates the info panel and can stop or reconnect a view. Toolbar buttons always act on the
 * view that the container reports as focused, and a null slot means that view is empty.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.P2PCamLive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Each camera it plays gets this activity as its listener, and every callback finds its slots by
 * comparing the calling camera object with each of the four slots.
 */
public class RealPlayActivity extends Activity implements IRegisterIOTCListener {
    private final String TAG = "RealPlayActivity";

    /**
     * Holds one slot per view, indexed 0 to 3, and every loop in the class walks all four of them.
     * A slot stays null until a pick fills it, and StopPlay sets it back to null.
     */
    private Info[] mInfo = new Info[4];

    private TextView txtConnectionStatus;    //连接状态
    private TextView txtConnectionMode;        //视频流来源
    private TextView txtResolution;            //分辨率
    private TextView txtFrameRate;            //帧率
    private TextView txtBitRate;            //码率
    private TextView txtOnlineNumber;        //在线人数
    private TextView txtFrameCount;            //帧数
    private TextView txtIncompleteFrameCount;//不完整帧数

    // 录像按钮，抓图按钮，监听按钮
    private ImageView mImgRecord;
    private ImageView mImgCapture;
    private ImageView mImgSwitch;
    private ImageView mImgStop;
    private ImageView mImgSound;
    /**
     * Global mute flag. While it is true, OpenSound does nothing, so no view starts listening
     * again until the sound button is pressed once more.
     */
    private boolean mbMute = false;

    public LayoutInflater mLayoutInflater = null;
    public View mRealPlay = null;
    public MonitorContainer mMonitorContainer;
    public VideoContainer mVideoContainer;
    public LinearLayout mVideoInfo;
    public FrameLayout mTitlebar;
    public LinearLayout mControlBar;

    public View.OnClickListener mOnClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(this);
        // The inflated root is kept, because FindViews looks up the video container through this
        // root before it looks up the other views through the activity.
        mRealPlay = mLayoutInflater.inflate(R.layout.realplay, null);
        setContentView(mRealPlay);
        // FindViews must run after setContentView, because the activity's findViewById only
        // searches the content view that has been set.
        FindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen stops every view: its recording is closed and the camera released.
        for (int i = 0; i < 4; i++) {
            StopPlay(i);
        }
    }

    /**
     * Binds the info panel and toolbar views and installs one shared click listener on the five
     * toolbar buttons. Each button acts on whichever view GetFocusChannel reports at the moment of
     * the click.
     */
    public void FindViews() {
        mVideoContainer = (VideoContainer) mRealPlay.findViewById(R.id.realplaymonitorcontainer);
        if (mVideoContainer != null) {
            mVideoContainer.SetActivity(this);
            mVideoContainer.LoadViews();
            mVideoContainer.SetInitMode(4);
        }
        mTitlebar = (FrameLayout) findViewById(R.id.realplay_title);
        mVideoInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
        mControlBar = (LinearLayout) findViewById(R.id.realplayvideocontrol);
        txtConnectionStatus = (TextView) findViewById(R.id.txtConnectionStatus);
        txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
        txtResolution = (TextView) findViewById(R.id.txtResolution);
        txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
        txtBitRate = (TextView) findViewById(R.id.txtBitRate);
        txtOnlineNumber = (TextView) findViewById(R.id.txtOnlineNumber);
        txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
        txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);
        mImgRecord = (ImageView) findViewById(R.id.realplay_toolbar_record);
        mImgCapture = (ImageView) findViewById(R.id.realplay_toolbar_capture);
        mImgSwitch = (ImageView) findViewById(R.id.realplay_toolbar_switch);
        mImgStop = (ImageView) findViewById(R.id.realplay_toolbar_stop);
        mImgSound = (ImageView) findViewById(R.id.realplay_toolbar_sound);

        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Unmuting starts listening on the focused view only, and OpenSound also mutes
                    // the other playing views. Muting stops listening on all four views, so a
                    // later unmute has to start listening again from scratch.
                    case R.id.realplay_toolbar_sound:
                        if (mbMute) {
                            mbMute = false;
                            mImgSound.setImageResource(R.drawable.controlbar_speak_on);
                            int nFocusChannel = mVideoContainer.GetFocusChannel();
                            OpenSound(nFocusChannel);
                        } else {
                            mbMute = true;
                            mImgSound.setImageResource(R.drawable.controlbar_speak_off);
                            for (int i = 0; i < 4; i++) {
                                CloseSound(i);
                            }
                        }
                        break;
                    case R.id.realplay_toolbar_stop:
                        // Stopping empties the focused slot completely, so that view only plays
                        // again after a new pick.
                        int nFocusChannel = mVideoContainer.GetFocusChannel();
                        StopPlay(nFocusChannel);
                        break;
                    case R.id.realplay_toolbar_capture: {
                        final int focus_channel = mVideoContainer.GetFocusChannel();
                        // A snapshot needs a slot with a camera whose selected channel is
                        // connected. Otherwise the click does nothing at all, not even a toast.
                        if (mInfo[focus_channel] != null && mInfo[focus_channel].mCamera != null
                                && mInfo[focus_channel].mCamera.isChannelConnected(mInfo[focus_channel].mSelectedChannel)) {
                            if (isSDCardValid()) {
                                // Snapshots are kept in one folder per device UID under external
                                // storage. mkdirs builds the whole parent chain, and mkdir then
                                // adds the device folder inside it.
                                File snapshotsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/galnedor/Snapshot/");
                                File snapshotCamera = new File(snapshotsDir.getAbsolutePath() + "/" + mInfo[focus_channel].mDevUID);

                                if (snapshotsDir.exists() == false) {
                                    snapshotsDir.mkdirs();
                                }
                                if (snapshotCamera.exists() == false) {
                                    snapshotCamera.mkdir();
                                }

                                String strFileName = snapshotCamera.getAbsoluteFile() + "/" + getFileNameWithTime(mInfo[focus_channel].mSelectedChannel);
                                Bitmap bmp = null;
                                if (mInfo[focus_channel].mCamera != null)
                                    bmp = mInfo[focus_channel].mCamera.Snapshot(mInfo[focus_channel].mSelectedChannel);
                                Log.v(TAG, "capture----1");
                                // A null bitmap and a failed save both show the failure toast. On
                                // success, STS_SNAPSHOT_SCANED is posted, so the success toast
                                // comes from the handler.
                                if (bmp == null || !saveImage(strFileName, bmp)) {
                                    Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.v(TAG, "capture----2");
                                    Message msg = handler.obtainMessage();
                                    msg.what = STS_SNAPSHOT_SCANED;
                                    handler.sendMessage(msg);
                                    Log.v(TAG, "capture----4");
                                }
                            } else {
                                Toast.makeText(RealPlayActivity.this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    case R.id.realplay_toolbar_switch: {
                        final int focus_channel = mVideoContainer.GetFocusChannel();
                        // The switch button toggles the slot between stream channels 0 and 1. The
                        // monitor is detached and show, listen and speak are stopped on the old
                        // channel; after a pause, the other channel is attached and shown.
                        VideoView monitor = mVideoContainer.GetMonitor(focus_channel);
                        monitor.deattachCamera();
                        if (mInfo[focus_channel] != null && mInfo[focus_channel].mCamera != null) {
                            mInfo[focus_channel].mCamera.stopShow(mInfo[focus_channel].mSelectedChannel);
                            mInfo[focus_channel].mCamera.stopListening(mInfo[focus_channel].mSelectedChannel);
                            mInfo[focus_channel].mCamera.stopSpeaking(mInfo[focus_channel].mSelectedChannel);
                            // The 500 ms sleep runs on the UI thread, so the screen does not
                            // respond for that long on each switch.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The stop calls above leave mIsListening and mIsSpeaking unchanged,
                            // so further down these flags still hold the audio state from before
                            // the switch.
                            if (mInfo[focus_channel].mSelectedChannel == 0) {
                                mInfo[focus_channel].mSelectedChannel = 1;
                                mImgSwitch.setImageResource(R.drawable.controlbar_hd);
                            } else {
                                mInfo[focus_channel].mSelectedChannel = 0;
                                mImgSwitch.setImageResource(R.drawable.controlbar_vga);
                            }
                            if (mInfo[focus_channel].mCamera != null) {
                                // The new channel is attached and shown only when the camera
                                // reports multi-stream support on channel 0 and more than one
                                // supported stream. Otherwise the slot keeps the new channel
                                // number and icon, but its monitor stays detached.
                                boolean support = mInfo[focus_channel].mCamera.getMultiStreamSupported(0);
                                if (support) {
                                    int[] stream = mInfo[focus_channel].mCamera.getSupportedStream();
                                    if (stream.length > 1) {
                                        monitor.attachCamera(mInfo[focus_channel].mCamera, mInfo[focus_channel].mSelectedChannel);
                                        mInfo[focus_channel].mCamera.startShow(mInfo[focus_channel].mSelectedChannel);
                                        if (mInfo[focus_channel].mIsListening)
                                            mInfo[focus_channel].mCamera.startListening(mInfo[focus_channel].mSelectedChannel);
                                        if (mInfo[focus_channel].mIsSpeaking)
                                            mInfo[focus_channel].mCamera.startSpeaking(mInfo[focus_channel].mSelectedChannel);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case R.id.realplay_toolbar_record: {
                        int focus_channel = mVideoContainer.GetFocusChannel();
                        // Recording needs a playing slot, and a second press stops it. StartRecord
                        // opens a file only when none is open, which keeps bRecordState and mFile
                        // paired.
                        if (mInfo[focus_channel] == null || !mInfo[focus_channel].bPlay) {
                            break;
                        }
                        if (mInfo[focus_channel].bRecordState) {
                            StopRecord(focus_channel);
                        } else {
                            if (!isSDCardValid()) {
                                Toast.makeText(RealPlayActivity.this, getText(R.string.tips_no_sdcard), Toast.LENGTH_SHORT).show();
                            } else {
                                StartRecord(focus_channel);
                            }
                        }
                        break;
                    }
                }
            }
        };

        mImgRecord.setOnClickListener(mOnClickListener);
        mImgCapture.setOnClickListener(mOnClickListener);
        mImgSwitch.setOnClickListener(mOnClickListener);
        mImgStop.setOnClickListener(mOnClickListener);
        mImgSound.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTitlebar.setVisibility(View.GONE);
            mVideoInfo.setVisibility(View.GONE);
            mControlBar.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTitlebar.setVisibility(View.VISIBLE);
            mVideoInfo.setVisibility(View.VISIBLE);
            mControlBar.setVisibility(View.VISIBLE);
        }
        mVideoContainer.requestLayout();
    }

    /**
     * Runs on the thread started by onActivityResult and needs mInfo[view_number] to be non-null.
     * A slot whose pick matched no camera has a null mCamera, and nothing happens.
     */
    public void StartPlay(final int view_number) {
        if (mInfo[view_number].mCamera != null) {
            // A slot that is already playing is stopped first. StopPlay nulls the slot, so this
            // Info is saved and put back, keeping the fields of the new pick. bPlay was cleared by
            // StopPlay and is set again here.
            if (mInfo[view_number].bPlay) {
                Info info = mInfo[view_number];
                StopPlay(view_number);
                mInfo[view_number] = info;
                mInfo[view_number].bPlay = true;
            }
            VideoView monitor = mVideoContainer.GetMonitor(view_number);
            monitor.attachCamera(mInfo[view_number].mCamera, mInfo[view_number].mSelectedChannel);
            // This registers on every play. StopPlay unregisters only when no other slot holds the
            // same camera.
            mInfo[view_number].mCamera.registerIOTCListener(this);

            // Connecting and starting happen only when the camera has no session yet, so a camera
            // already connected for another view is reused. The first of the three requests that
            // follow asks for the supported streams.
            if (!mInfo[view_number].mCamera.isSessionConnected()) {
                mInfo[view_number].mCamera.connect(mInfo[view_number].mDevUID);
                mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel,
                        mInfo[view_number].mDevice.View_Account,
                        mInfo[view_number].mDevice.View_Password);
                mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                        AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                        816,
                        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                        810,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
            }
            // startShow runs whether or not this call opened the session.
            mInfo[view_number].mCamera.startShow(mInfo[view_number].mSelectedChannel);

            mVideoContainer.SetPlayState(view_number, true);
            mInfo[view_number].bPlay = true;
            // Unless global mute is on, OpenSound gives audio to this view and mutes the other
            // playing views.
            OpenSound(view_number);
            Log.v(TAG, "[StartPlay] [view_number] =" + view_number + "mInfo[view_number].mCamera =" + mInfo[view_number].mCamera.toString() + "[selectchannel]" + mInfo[view_number].mSelectedChannel);
        }
    }

    /**
     * Does nothing unless the slot holds a playing camera. It stops any recording first, so the
     * file is closed before the stream stops. At the end it clears the slot to null, and the view
     * must be filled again through onActivityResult. The camera and its stream stay on while
     * another view shows them.
     */
    public void StopPlay(int i) {
        if (mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay) {
            if (mInfo[i].bRecordState) {
                StopRecord(i);
            }

            // Scans the other three slots. cameraShared is set when another slot holds the same
            // camera object, and streamShared when that slot also uses the same channel. For
            // example, if slots 0 and 1 use one camera on channels 0 and 1, stopping slot 0 keeps
            // the listener registered but stops show on channel 0.
            boolean cameraShared = false, streamShared = false;
            for (int j = 0; j < 4; j++) {
                if (j != i && mInfo[j] != null && mInfo[j].mCamera == mInfo[i].mCamera) {
                    cameraShared = true;
                    streamShared |= mInfo[j].mSelectedChannel == mInfo[i].mSelectedChannel;
                }
            }
            if (!cameraShared)
                mInfo[i].mCamera.unregisterIOTCListener(this);
            // Speaking and listening stop on this channel even when another slot shares the same
            // stream.
            mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
            mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
            if (!streamShared)
                mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);

            if (mInfo[i].mIsListening) {
                mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
                mInfo[i].mIsListening = false;
            }
            if (mInfo[i].mIsSpeaking) {
                mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
                mInfo[i].mIsSpeaking = false;
            }
            // bPlay is cleared on the Info object before the slot drops it. StartPlay relies on
            // this, because it keeps that same Info and puts it back in the slot.
            mInfo[i].bPlay = false;
            // The null is written under the activity lock, which the synchronized frame callbacks
            // also hold, so a callback sees either the whole slot or null.
            synchronized (this) {
                mInfo[i] = null;
            }
            mVideoContainer.SetPlayState(i, false);
            VideoView monitor = mVideoContainer.GetMonitor(i);
            monitor.deattachCamera();
        }
    }

    /**
     * Needs mInfo[i] to be non-null, which the record button checks. The file is built from the
     * UID and the selected channel. receiveOriginalFrameData then writes frames into it, and it
     * writes nothing until the first key frame arrives.
     */
    public void StartRecord(int i) {
        Log.v(TAG, "StartRecord----1");
        if (mInfo[i].bPlay) {
            Log.v(TAG, "StartRecord----2");
            if (mInfo[i].mFile == null) {
                Log.v(TAG, "StartRecord----3");
                mInfo[i].mFile = new FileOperation(mInfo[i].mDevUID, mInfo[i].mSelectedChannel);
                mInfo[i].bRecordState = true;
                Log.v(TAG, "StartRecord----4");
                mVideoContainer.SetRecState(i, true);
                Log.v(TAG, "StartRecord----5");
            }
        }
    }

    /**
     * The file is closed before the reference is dropped. A call with no open file leaves the
     * state as it is. The frame callbacks hold the same lock, so no frame is half written.
     */
    public synchronized void StopRecord(int i) {
        if (mInfo[i].mFile != null) {
            mInfo[i].mFile.Close();
            mInfo[i].mFile = null;
            mInfo[i].bRecordState = false;
            mVideoContainer.SetRecState(i, false);
        }
    }

    /**
     * Walks every playing slot. The chosen view starts listening if it was not already, and is
     * unmuted; every other playing view keeps listening but is muted through SetMute. For example,
     * with slots 0 and 2 playing and nView 2, slot 2 is audible and slot 0 is muted.
     */
    public void OpenSound(int nView) {
        Log.v(TAG, "[opensound] nView =" + nView);
        if (!mbMute) {
            for (int i = 0; i < 4; i++) {
                if (mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].bPlay) {
                    if ((i == nView)) {
                        if (!mInfo[i].mIsListening) {
                            mInfo[i].mCamera.startListening(mInfo[i].mSelectedChannel);
                            mInfo[i].mIsListening = true;
                        }
                        mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, false);
                    } else {
                        mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, true);
                    }
                }
            }
        }
    }

    //云台
    public void PtzControl(final int nView, final int ptzCommand, final int ptzSpeed) {
        if (mInfo[nView] == null || mInfo[nView].mCamera == null) {
            return;
        }
        if (mInfo[nView].bPlay) {
            mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                    AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) ptzSpeed,
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0));

            // A Handler made this way binds to the calling thread's looper, so this method must be
            // called from a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            // Send a stop command (command 0, speed 8) after the movement delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check reads the slot as it stands after 1.5 s. If the view was stopped
                    // in the meantime, the slot is null and no stop is sent; if the slot was
                    // filled again, the stop goes to the new camera.
                    if (mInfo[nView] != null && mInfo[nView].mCamera != null && mInfo[nView].mSelectedChannel >= 0) {
                        mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND,
                                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 8,
                                        (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                    }
                }
            }, 1500);
        }
    }

    /**
     * Only stops listening. The SetMute state from OpenSound is kept, and speaking is not touched.
     */
    public void CloseSound(int nView) {
        if (mInfo[nView] == null || mInfo[nView].mCamera == null) {
            return;
        }
        if (mInfo[nView].bPlay && mInfo[nView].mIsListening) {
            mInfo[nView].mCamera.stopListening(mInfo[nView].mSelectedChannel);
            mInfo[nView].mIsListening = false;
        }
    }

    /**
     * Sets the switch icon from the slot. An empty slot, a slot without a camera, a stopped slot
     * and channel 0 all show the VGA icon, and channel 1 shows the HD icon. Any other channel
     * keeps the current icon.
     */
    public void focusChannged(int nView) {
        if (mInfo[nView] == null) {
            mImgSwitch.setImageResource(R.drawable.controlbar_vga);
        } else if (mInfo[nView].mCamera == null) {
            mImgSwitch.setImageResource(R.drawable.controlbar_vga);
        } else if (!mInfo[nView].bPlay) {
            mImgSwitch.setImageResource(R.drawable.controlbar_vga);
        } else if (mInfo[nView].mSelectedChannel == 0) {
            mImgSwitch.setImageResource(R.drawable.controlbar_vga);
        } else if (mInfo[nView].mSelectedChannel == 1) {
            mImgSwitch.setImageResource(R.drawable.controlbar_hd);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            // Any other result code, including a cancelled pick, leaves the slots as they are.
            case RESULT_OK:
                // With RESULT_OK, data must be non-null and carry extras, or this line throws.
                Bundle bundle = data.getExtras();
                final int view_number = bundle.getInt("view_number");
                Log.v(TAG, "view_number =" + view_number);

                // A slot that already exists is reused, so fields that are not set below, such as
                // the flags and stats, keep their old values.
                if (mInfo[view_number] == null) {
                    mInfo[view_number] = new Info();
                }
                mInfo[view_number].mDevUID = bundle.getString("dev_uid");
                mInfo[view_number].mDevUUID = bundle.getString("dev_uuid");
                mInfo[view_number].mConnStatus = bundle.getString("conn_status");
                mInfo[view_number].mSelectedChannel = bundle.getInt("camera_channel");
                // Cameras and devices are matched on both UID and UUID, ignoring case. If no
                // camera matches, mCamera stays null, or keeps its old value in a reused slot, and
                // StartPlay acts on that value.
                for (MyCamera camera : DeviceListActivity.CameraList) {
                    if (mInfo[view_number].mDevUID.equalsIgnoreCase(camera.getUID())
                            && mInfo[view_number].mDevUUID.equalsIgnoreCase(camera.getUUID())) {
                        mInfo[view_number].mCamera = camera;
                        break;
                    }
                }
                for (DeviceInfo dev : DeviceListActivity.DeviceList) {
                    if (mInfo[view_number].mDevUID.equalsIgnoreCase(dev.UID)
                            && mInfo[view_number].mDevUUID.equalsIgnoreCase(dev.UUID)) {
                        mInfo[view_number].mDevice = dev;
                        break;
                    }
                }

                // StartPlay runs on a new thread rather than the UI thread, and its status results
                // come back through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StartPlay(view_number);
                    }
                }).start();
                break;
        }
    }

    @Override
    public synchronized void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        for (int i = 0; i < 4; i++) {
            if (mInfo[i] == null || mInfo[i].mCamera == null || mInfo[i].mCamera != camera) {
                continue;
            }
            if ((avChannel == mInfo[i].mSelectedChannel) &&
                    ((bmp.getWidth() != mInfo[i].mVideoWidth)
                            || (bmp.getHeight() != mInfo[i].mVideoHeight))) {
                mInfo[i].mVideoWidth = bmp.getWidth();
                mInfo[i].mVideoHeight = bmp.getHeight();
            }
        }
    }

    @Override
    public synchronized void receiveFrameInfo(Camera camera,
                                 int avChannel,
                                 long bitRate,
                                 int frameRate,
                                 int onlineNm,
                                 int frameCount,
                                 int incompleteFrameCount) {
        for (int i = 0; i < 4; i++) {
            if (mInfo[i] == null || mInfo[i].mCamera == null || mInfo[i].mCamera != camera)
                continue;

            if (avChannel == mInfo[i].mSelectedChannel) {
                mInfo[i].mVideoFPS = frameRate;
                mInfo[i].mVideoBPS = bitRate;
                mInfo[i].mOnlineNm = onlineNm;
                mInfo[i].mFrameCount = frameCount;
                mInfo[i].mIncompleteFrameCount = incompleteFrameCount;
                if (i == mVideoContainer.GetFocusChannel()) {
                    Message msg = handler.obtainMessage();
                    msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        for (int i = 0; i < 4; i++) {
            if (mInfo[i] == null || mInfo[i].mCamera == null || mInfo[i].mCamera != camera)
                continue;

            Bundle bundle = new Bundle();
            bundle.putInt("view_number", i);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
            Log.v(TAG, "resultCode =" + resultCode);
            // Codes 1 and 2 mark the view as playing, while 3, 6 and 8 mark it as stopped. Any
            // other code leaves the play state unchanged.
            switch (resultCode) {
                case 1: // connecting
                case 2: // connected
                    mVideoContainer.SetPlayState(i, true);
                    break;
                case 3: // disconnected
                case 6: // timeout
                case 8: // connect failed
                    mVideoContainer.SetPlayState(i, false);
                    break;
            }
        }
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        for (int i = 0; i < 4; i++) {
            if (mInfo[i] == null || mInfo[i].mCamera == null || mInfo[i].mCamera != camera)
                continue;
            if (avChannel == mInfo[i].mSelectedChannel) {
                Bundle bundle = new Bundle();
                bundle.putInt("avChannel", avChannel);
                bundle.putInt("view_number", i);
                Message msg = handler.obtainMessage();
                msg.what = resultCode;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    /**
     * These share the what field with the session and channel result codes, so they must stay
     * clear of the codes 1 to 8 that the handler switch reads.
     */
    private final static int STS_SNAPSHOT_SCANED = 98;
    private final static int STS_CHANGE_CHANNEL_STREAMINFO = 99;

    /**
     * Maps 0, 1 and 2 to the P2P, relay and LAN texts, and any other value to the none text.
     */
    private String getSessionMode(int mode) {
        String result = "";
        if (mode == 0) {
            result = getText(R.string.connmode_p2p).toString();
        } else if (mode == 1) {
            result = getText(R.string.connmode_relay).toString();
        } else if (mode == 2) {
            result = getText(R.string.connmode_lan).toString();
        } else {
            result = getText(R.string.connmode_none).toString();
        }
        return result;
    }

    /**
     * Created while the activity is being constructed, so it binds to the main looper and its
     * messages run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A status message acts on the view that raised it, named by view_number in the
            // message data; a message without one acts on the focused view. An empty slot drops
            // the message.
            int view_number = msg.getData().getInt("view_number", mVideoContainer.GetFocusChannel());
            if (mInfo[view_number] == null) {
                return;
            }
            switch (msg.what) {
                case 1: // connecting
                    // 如果处于频道连接中, 则传送处于连接中的状态信息
                    if (mInfo[view_number].mCamera.isSessionConnected()
                            && mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel)) {
                        break;
                    }

                    mInfo[view_number].mConnStatus = getText(R.string.connstus_connecting)
                            .toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    break;

                case 2: // connected
                    // 如果没有处于频道连接中, 则返回
                    if (!mInfo[view_number].mCamera.isSessionConnected()
                            || !mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel)) {
                        break;
                    }

                    mInfo[view_number].mConnStatus = getText(R.string.connstus_connected)
                            .toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    break;

                // Every status case writes to the one shared status text, whichever view raised
                // the message, so the latest message wins.
                case 3: // disconnected
                    mInfo[view_number].mConnStatus = getText(R.string.connstus_disconnect)
                            .toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    // A disconnect also stops the view, and that empties its slot.
                    StopPlay(view_number);
                    break;

                case 4: // unknown device
                    mInfo[view_number].mConnStatus = getText(R.string.connstus_unknown_device)
                            .toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    break;

                case 8: // connect failed
                    mInfo[view_number].mConnStatus = getText(R.string.connstus_connection_failed).toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    break;

                case 5: // wrong password
                    mInfo[view_number].mConnStatus = getText(R.string.connstus_wrong_password).toString();
                    if (txtConnectionStatus != null) {
                        txtConnectionStatus
                                .setText(mInfo[view_number].mConnStatus);
                    }
                    break;
                case 6: // timeout: reconnect
                    // A full restart on the same channel: audio and show stop, the channel stops
                    // and the session is dropped, then the camera reconnects, starts with the
                    // device account, shows, and repeats the three requests StartPlay sends.
                    // Listening restarts if it was on, but speaking does not.
                    if (mInfo[view_number].mCamera != null) {
                        mInfo[view_number].mCamera.stopSpeaking(mInfo[view_number].mSelectedChannel);
                        mInfo[view_number].mCamera.stopListening(mInfo[view_number].mSelectedChannel);
                        mInfo[view_number].mCamera.stopShow(mInfo[view_number].mSelectedChannel);
                        mInfo[view_number].mCamera.stop(mInfo[view_number].mSelectedChannel);
                        mInfo[view_number].mCamera.disconnect();

                        mInfo[view_number].mCamera.connect(mInfo[view_number].mDevUID);
                        // mDevice must be non-null here; it is set only when onActivityResult
                        // found a matching device.
                        mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel, mInfo[view_number].mDevice.View_Account, mInfo[view_number].mDevice.View_Password);
                        mInfo[view_number].mCamera.startShow(mInfo[view_number].mSelectedChannel);
                        mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
                                AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                        mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                                816,
                                AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                        mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel,
                                810,
                                AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());

                        if (mInfo[view_number].mIsListening) {
                            mInfo[view_number].mCamera.startListening(mInfo[view_number].mSelectedChannel);
                        }
                    }
                    break;

                case STS_CHANGE_CHANNEL_STREAMINFO:
                    if (txtResolution != null) {
                        txtResolution.setText(mInfo[view_number].mVideoWidth + "x" + mInfo[view_number].mVideoHeight);
                    }
                    if (txtFrameRate != null) {
                        txtFrameRate.setText(String.valueOf(mInfo[view_number].mVideoFPS));
                    }
                    if (txtBitRate != null) {
                        // The bit rate is shown as received, with a Kbps suffix added.
                        txtBitRate.setText(mInfo[view_number].mVideoBPS + "Kbps");
                    }
                    if (txtOnlineNumber != null) {
                        txtOnlineNumber.setText(String.valueOf(mInfo[view_number].mOnlineNm));
                    }
                    if (txtFrameCount != null) {
                        txtFrameCount.setText(String.valueOf(mInfo[view_number].mFrameCount));
                    }
                    if (txtIncompleteFrameCount != null) {
                        txtIncompleteFrameCount.setText(String.valueOf(mInfo[view_number].mIncompleteFrameCount));
                    }
                    if (txtConnectionMode != null) {
                        txtConnectionMode.setText(getSessionMode(mInfo[view_number].mCamera.getSessionMode()));
                    }
                    break;

                case STS_SNAPSHOT_SCANED:
                    Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public synchronized void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
        for (int i = 0; i < 4; i++) {
            if (mInfo[i] == null || mInfo[i].mCamera == null || mInfo[i].mCamera != camera) {
                continue;
            }

            if (avChannel == mInfo[i].mSelectedChannel && mInfo[i].mFile != null) {
                // Recording starts only with a key frame
                if (mInfo[i].mFile.GetFileLen() == 0 && framehead[2] != 1) {
                    return;
                }
                String sig = "TUTKH264";
                int nDataLen = headlen + dataLen;
                byte[] datalen = {(byte) ((nDataLen >> 0) & 0xFF), (byte) ((nDataLen >> 8) & 0xFF),
                        (byte) ((nDataLen >> 16) & 0xFF), (byte) ((nDataLen >> 24) & 0xFF)};

                // Because the signature is ASCII, its char length equals its byte count.
                mInfo[i].mFile.WriteData(sig.getBytes(), sig.length());
                mInfo[i].mFile.WriteData(datalen, 4);
                mInfo[i].mFile.WriteData(framehead, headlen);
                mInfo[i].mFile.WriteData(data, dataLen);
            }
        }
    }

    @Override
    public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {

    }

    /**
     * Returns true only when external storage is mounted for reading and writing. The read-only
     * mounted state is a different value and gives false.
     */
    private static boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 and overwrites any existing file. On any exception
     * the stream is closed and false is returned, and nothing is added to the gallery. A null or
     * empty name also returns false; on success the file is added to MediaStore and true is
     * returned.
     */
    private boolean saveImage(String fileName, Bitmap bmp) {
        boolean ret = false;
        boolean bErr = false;
        FileOutputStream out = null;
        if (fileName == null || fileName.length() <= 0)
            return ret;
        try {
            out = new FileOutputStream(fileName, false);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            bErr = true;
            System.out.println("saveImage(.): " + ex.getMessage());
        } finally {
            if (bErr) {
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                return ret;
            }
        }

        addImageGallery(new File(fileName));
        ret = true;

        return ret;
    }

    /**
     * Inserts a MediaStore image row with the file's absolute path and the JPEG mime type, so
     * gallery apps can list the snapshot.
     */
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Calendar.MONTH counts from 0, which is why one is added. The channel is shown 1-based with
     * two digits, so channel 1 gives CH02, and the name always ends in .jpg.
     */
    private static String getFileNameWithTime(int nChannel) {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mSec = c.get(Calendar.SECOND);
        return String.format(
                "REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg", mYear, mMonth, mDay,
                mHour, mMinute, mSec, nChannel + 1);
    }

    /**
     * Holds per-view state: the pick from onActivityResult, the matched camera and device, the
     * audio and record flags, and the latest stream stats. The frame callbacks write the stats and
     * the handler reads them.
     */
    public class Info {
        String mDevUID;
        String mDevUUID;
        private MyCamera mCamera;
        private DeviceInfo mDevice;
        String mConnStatus = "";//连接状态

        /**
         * Stream channel on the camera. The switch button toggles it between 0 and 1.
         */
        int mSelectedChannel = 0;           //频道

        private boolean mIsListening = false;    //是否监听
        private boolean mIsSpeaking = false;    //是否打开对讲

        int mVideoWidth;        //视频宽度
        int mVideoHeight;        //视频高度
        int mVideoFPS;            //帧率
        long mVideoBPS;            //码率
        int mOnlineNm;            //在线人数
        int mFrameCount;        //帧数
        int mIncompleteFrameCount;//不完整帧数

        /**
         * Kept true exactly while mFile is non-null, because StartRecord and StopRecord always
         * change both together.
         */
        boolean bRecordState;    //录像状态
        private FileOperation mFile;            //录像对象

        /**
         * Set by StartPlay and cleared by StopPlay. Most actions check it before they touch the
         * camera.
         */
        boolean bPlay;
    }
}
