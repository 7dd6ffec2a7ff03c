/*
 * Drives the AudioRecorder activity through its buttons under Robolectric. The activity keeps its
 * MediaRecorder and MediaPlayer in the private fields "recorder" and "player", and the tests read
 * the shadows of these two objects. They check the state each click leaves them in, which buttons
 * are enabled, and the result the activity sets when it finishes. Each test builds fresh
 * activities, so no recorder or player carries over from one test to the next.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.solrero.education.group.Other.AudioRecorder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	/** Record, stop, play, pause, play again to the end, then finish releases the player and returns the recorded file. */
	@Test
	public void recordPlayFinish() throws Exception {
		// Every data source the shadow player opens reports a 1000 ms duration and no preparation
		// delay, so playback can reach its end when the looper is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new MediaInfo(1000, 0));
		AudioRecorder a = Robolectric.buildActivity(AudioRecorder.class).setup().get();
		View rec = a.findViewById(R.id.StartRecording), play = a.findViewById(R.id.PlayRecording);
		assertFalse(play.isEnabled());
		rec.performClick();
		assertTrue(a.findViewById(android.R.id.progress).isShown());
		// Read only after the first click, when the shadow already reports recording; its output
		// path is the file the result must point at.
		MediaRecorder r = ReflectionHelpers.getField(a, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r).getState());
		// Kept now for the final check that the result Uri is built from this same file.
		String path = shadowOf(r).getOutputPath();
		// A second click on the same button stops recording: the progress view hides, the recorder
		// is released and Play becomes enabled.
		rec.performClick();
		assertFalse(a.findViewById(android.R.id.progress).isShown());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		assertTrue(play.isEnabled());
		play.performClick();
		MediaPlayer p = ReflectionHelpers.getField(a, "player");
		assertEquals(State.STARTED, shadowOf(p).getState());
		assertFalse(rec.isEnabled());
		// Play toggles: while paused, Record is enabled again, and the next click resumes from
		// PAUSED to STARTED.
		play.performClick();
		assertEquals(State.PAUSED, shadowOf(p).getState());
		assertTrue(rec.isEnabled());
		play.performClick();
		assertEquals(State.STARTED, shadowOf(p).getState());
		// Two seconds of looper time exceed the 1000 ms duration, so playback completes; Record
		// must still be enabled afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(rec.isEnabled());
		a.findViewById(R.id.FinishButton).performClick();
		// Finishing here also ends the player, and the result is RESULT_OK with the recorded
		// file's Uri.
		assertTrue(a.isFinishing());
		assertEquals(State.END, shadowOf(p).getState());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Uri.fromFile(new File(path)), shadowOf(a).getResultIntent().getData());
	}

	/** Finish with nothing recorded cancels; finish while recording stops and releases the recorder and returns the file. */
	@Test
	public void finishUnrecordedOrRecording() {
		AudioRecorder a = Robolectric.buildActivity(AudioRecorder.class).setup().get();
		// With nothing recorded, finishing gives RESULT_CANCELED.
		a.findViewById(R.id.FinishButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// A second activity is built so that this case starts from a clean recorder rather than
		// the finished first one.
		AudioRecorder b = Robolectric.buildActivity(AudioRecorder.class).setup().get();
		b.findViewById(R.id.StartRecording).performClick();
		MediaRecorder r = ReflectionHelpers.getField(b, "recorder");
		// Finish is clicked while recording is still running, with no stop click first.
		b.findViewById(R.id.FinishButton).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		assertEquals(Uri.fromFile(new File(shadowOf(r).getOutputPath())), shadowOf(b).getResultIntent().getData());
	}
}
