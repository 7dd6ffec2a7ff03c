/*
 * Records one microphone clip to an .m4a file on external storage, lets the user play it back, and
 * returns the file to the calling activity. The record button toggles: the first press builds a
 * MediaRecorder and starts writing, and the second press stops it and prepares a MediaPlayer on
 * the same file, which enables the play button. The play button toggles play and pause, and it
 * locks the record button while audio plays; onCompletion unlocks both. The finish button releases
 * the recorder and player and returns the file's Uri, or RESULT_CANCELED if no recording was
 * started.
 */
package com.solrero.education.group.Other;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.solrero.education.group.AppsBuilderApplication;
import com.solrero.education.group.R;
import com.solrero.education.group.Utilities;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class AudioRecorder extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener{
	
	private ImageButton startRecording, playRecording, finishButton;
	private ProgressBar progressBar;
	
	private MediaRecorder recorder;
	private MediaPlayer player;
	/**
	 * Created on the first recording and then kept, so later recordings overwrite the same file
	 * and finish returns that one path.
	 */
	private File audioFile;
	
	/**
	 * True between the start and stop presses of the record button; it decides which of the two
	 * branches a press takes.
	 */
	private boolean isRecording;
	private String LOG_TAG = "AudioRecorder";
	private String mediaStorageDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
		setTitle(getResources().getString(R.string.app_name)+" Audio Recorder");
	
		// Base directory is the external storage root, then the app name, then a slash; recordings
		// go into its audio subfolder.
		mediaStorageDir = Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/";
		

		startRecording = (ImageButton)findViewById(R.id.StartRecording);
		playRecording = (ImageButton)findViewById(R.id.PlayRecording);
		finishButton = (ImageButton)findViewById(R.id.FinishButton);
		progressBar = (ProgressBar)findViewById(android.R.id.progress);
		
		startRecording.setOnClickListener(this);
		playRecording.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		
		// Stays disabled until a recording has been stopped, because the play handler uses player,
		// which only exists after that.
		playRecording.setEnabled(false);
		
		isRecording = false;
		
		JSONObject jInfos = AppsBuilderApplication.getJsonApp(AudioRecorder.this);
		Utilities.setLayoutLoading(this, findViewById(android.R.id.content), R.id.bg, 0, jInfos);
	}

	@Override
	public void onClick(View v) {
		if(v==finishButton){
			
			if(isRecording){
				try {
					// A stop that throws is only logged, and release still runs on the recorder.
					recorder.stop();
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "IllegalStateException on MediaRecorder.stop");
				}
				recorder.release();
			}
			if(player!=null) player.release();
			Intent returnIntent = new Intent();
	        // audioFile is set once a recording has been started, so its presence chooses between
	        // RESULT_OK with the file Uri and RESULT_CANCELED.
	        if(audioFile!=null){
				returnIntent.setData(Uri.fromFile(audioFile));
				setResult(RESULT_OK,returnIntent);
	        }
			else setResult(RESULT_CANCELED,returnIntent);
			finish();
			
		} else if(v==startRecording){
			
			if(!isRecording){
				try{
					// Set before the setup steps so that the next press of this button goes to the
					// stop branch.
					isRecording = true;
				
					progressBar.setVisibility(View.VISIBLE);
					// create the MediaRecorder object
					recorder = new MediaRecorder();
					
					// set the audio source to Mic
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					
					// set the output format to MPEG-4
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					
					// AMR narrowband audio inside an MPEG-4 container, which matches the .m4a name
					// given below.
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					
					File path = new File(mediaStorageDir+"audio");
					if(!path.exists()) path.mkdirs();
					
					// Only the first recording gets a name from the current time in milliseconds;
					// later ones reuse the same file.
					if(audioFile==null) audioFile = new File(path,"Captured_"+System.currentTimeMillis()+".m4a");
					
					recorder.setOutputFile(audioFile.getAbsolutePath());
					
					recorder.prepare();
					recorder.start();
					
					// Play stays off while recording and is enabled again only after the player
					// has been prepared on the finished file.
					playRecording.setEnabled(false);
					
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "IllegalStateException on MediaRecorder.prepare");
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException on MediaRecorder.prepare");
				}
			} else {
				
				progressBar.setVisibility(View.GONE);
				isRecording = false;
				try {
					recorder.stop();
					recorder.release();
					
					// Any earlier player is released before a new one is built on the file that
					// was just rewritten.
					if(player!=null) player.release();
					player = new MediaPlayer();
					player.setOnCompletionListener(this);
					
					player.setDataSource(audioFile.getAbsolutePath());
					player.prepare();

					playRecording.setEnabled(true);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Illegal Argument to MediaPlayer.setDataSource");
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Illegal State in MediaPlayer.setDataSource");
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException in MediaPalyer.setDataSource");
				}	
			}
			
		} else if(v==playRecording){
			// Toggles on the player's own state; the icon shows what the next press will do.
			if(!player.isPlaying()){
				playRecording.setImageResource(android.R.drawable.ic_media_pause);
				player.start();
				startRecording.setEnabled(false);
			} else {
				playRecording.setImageResource(android.R.drawable.ic_media_play);
				player.pause();
				startRecording.setEnabled(true);
			}
			
		}
		
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
			// Playback reached the end, so both buttons work again and the icon goes back to play.
			playRecording.setEnabled(true);
			startRecording.setEnabled(true);
			playRecording.setImageResource(android.R.drawable.ic_media_play);
	}
}
