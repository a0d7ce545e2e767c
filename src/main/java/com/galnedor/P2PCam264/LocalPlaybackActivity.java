/*
 * Plays one local recording, named by the "file_path" extra, through FilePlayer and draws its
 * frames into a SingleMonitor view. StartPlay opens a decoder handle, registers mInterface and
 * starts playback. The callback then feeds each frame to the monitor and posts seek bar and time
 * updates. One click listener serves the control bar, driving speed, pause and mute on the open
 * handle, while releasing the seek bar seeks by percentage. A handle of 0 marks that no decoder is
 * open, and StopPlay, also run from onDestroy, closes the handle and resets it to 0.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

public class LocalPlaybackActivity extends Activity 
{
	private static final String TAG = "LocalPlaybackActivity";
	public  int  mTotalValues;
	public  int  mCurrentValues;
	/**
	 * Zero means no decoder is open; StartPlay and StopPlay test it before closing a handle.
	 */
	public  int  mFilePlayHandle = 0;
	/**
	 * The speed buttons move this only among -2, 1 and 2.
	 */
	public  int  mSpeed = 1;
	SingleMonitor mSinglMonitor;
	public SeekBar mSeekBar;
	public TextView mtvTime;
	public TextView mtvSpeed;
	public ImageView mImgPlay;
	public ImageView mImgStop;
	public ImageView mImgSpeedUp;
	public ImageView mImgSpeedDown;
	public ImageView mImgCapture;
	public ImageView mImgSound;
	// flags
	public boolean mTracking = false;
	public boolean mbMute = false;
	public boolean mbPlay = false;
	public boolean mbPause = false;
	
	String mPlaybackFileName;
	FilePlaybackInterface mInterface;
	FilePlayer mFilePlayer;
	public View.OnClickListener mOnClickListener;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mPlaybackFileName = bundle.getString("file_path");
		Log.v(TAG,"PathFileName =" +mPlaybackFileName);
 		
		setContentView(R.layout.localplayback);
		FindViews();
		InitContent();
		
		// Built before StartPlay runs, because StartPlay registers this object with the player;
		// moving StartPlay above it would register null.
		mInterface = new FilePlaybackInterface()
		{
			public void FilePlaybackCallback(int nChannel, byte[] fbuf, int videowidth, int videoheight, int nType, int nValues)
			{		
				// Every callback passes its buffer to the monitor, whatever nType reports.
				mSinglMonitor.WriteIn(fbuf, videowidth, videoheight);
				
				// 1: total length, 2: current position, 3: playback finished (play then starts it again)
				if (nType == 1)
				{
					mTotalValues = nValues;
					// Posting runs the widget changes on the seek bar's UI thread, whichever
					// thread delivers the callback.
					mSeekBar.post(new Runnable() {
						public void run() {
							mSeekBar.setMax(mTotalValues);
						}
					});
					
				}else if(nType == 2)
				{
					mCurrentValues = nValues;		
					mSeekBar.post(new Runnable() {
						public void run() {
							mSeekBar.setProgress(mCurrentValues);
							// Shows the position as minutes and seconds, so 125 becomes 02:05.
							String tvProgress = String.format("%02d:%02d", mCurrentValues / 60,mCurrentValues % 60);
							mtvTime.setText(tvProgress);
						}
					});
				}else if (nType == 3)
				{
					mSeekBar.post(new Runnable() {
						public void run() {
							mSeekBar.setProgress(0);
							mtvTime.setText("00:00");
							// Clearing mbPlay makes the next press of play call StartPlay, which
							// opens a new decoder on the file.
							mbPlay = false;
						}
					});
				}
			}			
		};
		
		StartPlay();
	}
	
	public void FindViews() 
	{
		mSinglMonitor = (SingleMonitor)findViewById(R.id.local_playback_video);
		mSeekBar = (SeekBar)findViewById(R.id.local_playback_progressbar);
		mtvTime = (TextView)findViewById(R.id.local_playback_progress_text);
		mtvSpeed = (TextView)findViewById(R.id.local_playback_playrate_text);	
		mImgPlay = (ImageView)findViewById(R.id.local_playback_controlbar_play);
		mImgStop = (ImageView)findViewById(R.id.local_playback_controlbar_stop);
		mImgSpeedUp = (ImageView)findViewById(R.id.local_playback_controlbar_speedup);
		mImgSpeedDown = (ImageView)findViewById(R.id.local_playback_controlbar_speeddown);
		mImgCapture = (ImageView)findViewById(R.id.local_playback_controlbar_capture);
		mImgSound = (ImageView)findViewById(R.id.local_playback_controlbar_sound);
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{	
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
	
			// Seeks only when the drag ends, converting the bar value to a percentage of the
			// total, so progress 150 of 300 sends 50. The mTotalValues check avoids dividing by
			// zero before the total has arrived.
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				int nValues = seekBar.getProgress();
				if (mTotalValues > 0)
				{
					mFilePlayer.AVFileSeekPos(mFilePlayHandle, nValues*100/mTotalValues);
				}
			}
		});		
		
		mOnClickListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{ 
				
				Log.v(TAG,"[onClick]v.getId() =" + v.getId());
				Log.v(TAG,"R.id.local_playback_controlbar_stop = " + R.id.local_playback_controlbar_stop);
				Log.v(TAG,"R.id.local_playback_controlbar_play = " + R.id.local_playback_controlbar_play);
				Log.v(TAG,"R.id.local_playback_controlbar_speedup = " + R.id.local_playback_controlbar_speedup);
				Log.v(TAG,"R.id.local_playback_controlbar_speeddown = " + R.id.local_playback_controlbar_speeddown);
				Log.v(TAG,"R.id.local_playback_controlbar_sound = " + R.id.local_playback_controlbar_sound);

				
				switch (v.getId()) 
				{
					case R.id.local_playback_controlbar_stop:
						StopPlay();
						break;
						
					// Slower steps the speed from 2 to 1 and from 1 to -2; at -2 it stays, and the
					// label shows "-2X".
					case R.id.local_playback_controlbar_speeddown:
						switch (mSpeed) 
						{
							case 1:
								mSpeed = -2;
								break;
								
							case 2:
								mSpeed = 1;
								break;
						}
						
						mtvSpeed.setText(String.format("%dX", mSpeed));
						if (mFilePlayer != null && mFilePlayHandle != 0)
						{
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
						}
						break;
					
					// When nothing is playing this starts a new session; otherwise each press
					// flips mbPause.
					case R.id.local_playback_controlbar_play:
						if (mbPlay == false)
						{
							mImgPlay.setImageResource(R.drawable.pause);
							StartPlay();
						}else
						{
							mbPause = !mbPause;
							if (mbPause == true)
							{
								mImgPlay.setImageResource(R.drawable.play);
								mSpeed = 1;
								mtvSpeed.setText(String.format("%dX", mSpeed));
								mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
							}else
							mImgPlay.setImageResource(R.drawable.pause);
	
							// Because the else above covers only the icon change, this block runs
							// on both pause and resume. It passes 1 to pause and 0 to resume, and
							// resets the speed to 1 either way.
							if (mFilePlayer != null && mFilePlayHandle != 0)
							{
								mSpeed = 1;
								mFilePlayer.AVFilePause(mFilePlayHandle, (mbPause==true)?1:0);
								mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
								mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
							}
						}
						break;
					
					// Faster steps the speed from -2 to 1 and from 1 to 2; at 2 it stays.
					case R.id.local_playback_controlbar_speedup:
						switch (mSpeed) 
						{
							case -2:
								mSpeed = 1;
								break;
							case 1:
								mSpeed = 2;
								break;
						}
						mtvSpeed.setText(String.format("%dX", mSpeed));
						
						if (mFilePlayer != null && mFilePlayHandle != 0)
						{
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
						}
						break;
					
					case R.id.local_playback_controlbar_sound:
						// nMute ends as 1 for muted and 0 for sound on, matching mbMute after the
						// toggle.
						int nMute = 0;
						if (mbMute == true)
						{
							mbMute = false;
							nMute = 0;
							mImgSound.setImageResource(R.drawable.speaker_on);
						}else
						{
							mbMute = true;
							nMute = 1;
							mImgSound.setImageResource(R.drawable.speaker_off);
						}
	
						if (mFilePlayer != null && mFilePlayHandle != 0)
						{
							mFilePlayer.AVFileSetMute(mFilePlayHandle, nMute);
						}
						break;				
				}
			}
		};
		
		mImgPlay.setOnClickListener(mOnClickListener);
		mImgSpeedUp.setOnClickListener(mOnClickListener);
		mImgSpeedDown.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);
	}
	
	public void InitContent() 
	{
		mSeekBar.setProgress(0);
		mtvTime.setText("00:00");
		mtvSpeed.setText("1X");
	}

	/**
	 * Creates the player on first use and closes any decoder still open, so calling it again
	 * replaces the current session instead of keeping the old handle.
	 */
	public void StartPlay() 
	{
		if (mFilePlayer == null)
		{
			mFilePlayer = new FilePlayer();
		}
		
		if (mFilePlayHandle != 0)
		{
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
		
		// The path is passed as bytes in the platform's default charset.
		mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName.getBytes());
		mFilePlayer.SetFilePlaybackInterface(mInterface);
		mFilePlayer.AVStartFilePlay(mFilePlayHandle);
		mbPlay = true;
		mImgPlay.setImageResource(R.drawable.pause);
	}

	/**
	 * Stops playback before closing the decoder, and zeroes the handle so later calls skip both;
	 * the flags are reset even when nothing was open.
	 */
	public void StopPlay() 
	{
		if (mFilePlayHandle != 0)
		{
			mFilePlayer.AVStopFilePlay(mFilePlayHandle);
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
				
		mbPlay = false;
		mbPause = false;
	}

	/**
	 * Releases the decoder when the activity goes away.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		StopPlay();
	}
}
