/*
 * Checks the activity's SmokeAudio through Robolectric's shadow media players: the music playlist
 * and the pool of sound channels. Time is moved forward by idling the main looper for 1.1 s, after
 * which the test expects the current song or sound to have moved on.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class AudioTest extends EngineTest {
	/**
	 * Returns the shadow of the media player behind sound channel ch.
	 */
	ShadowMediaPlayer channel(int ch) {
		return shadowOf(activity.getAudio().players.get(ch).mediaPlayer);
	}

	@Test
	public void playlistPlaysAdvancesAndWraps() {
		SmokeAudio audio = activity.getAudio();
		ShadowMediaPlayer music = shadowOf(audio.mediaPlayer);
		audio.playMusic();
		// With an empty playlist, playMusic sets no data source.
		assertNull(music.getDataSource());

		audio.addToPlaylist("song1.ogg");
		audio.addToPlaylist("song2.ogg");
		audio.playMusic();
		assertEquals(State.STARTED, music.getState());
		assertEquals(0, audio.currentSong);
		// After 1.1 s the two-song list moves to song 1, and after another 1.1 s it wraps back to
		// 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(State.STARTED, music.getState());
		assertEquals(1, audio.currentSong);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, audio.currentSong);

		audio.setMusicVolume(0.3f);
		assertEquals(0.3f, music.getLeftVolume(), 1e-6);
		audio.stopMusic();
		assertEquals(State.STOPPED, music.getState());
		audio.clearPlaylist();
		audio.playMusic();
		// With the playlist cleared, playMusic leaves the player stopped.
		assertEquals(State.STOPPED, music.getState());
	}

	@Test
	public void soundsTakeChannelsUntilAllAreBusy() {
		SmokeAudio audio = activity.getAudio();
		audio.setSoundVolume(0.5f);
		int hit = audio.loadSound("sfx/a.wav");
		assertEquals(0, audio.playSound(hit, 0.8f, false));
		idle();
		assertEquals(State.STARTED, channel(0).getState());
		// Channel volume is sound volume times play volume: 0.5 × 0.8 = 0.4, and below 0.5 × 1 =
		// 0.5.
		assertEquals(0.4f, channel(0).getLeftVolume(), 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// After the 1.1 s wait, channel 0 is expected to be free again and is reused.
		assertEquals(0, audio.playSound(hit, 1f, false));
		assertEquals(0.5f, channel(0).getLeftVolume(), 1e-6);

		// Channels 1 to 31 fill in order, making 32 in all. With every channel busy, playSound
		// returns -1.
		for (int ch = 1; ch < 32; ch++) {
			assertEquals(ch, audio.playSound(audio.loadSound("sfx/b.wav"), 1f, false));
		}
		idle();
		int other = audio.loadSound("sfx/b.wav");
		assertEquals(-1, audio.playSound(other, 1f, false));

		audio.setChannelPaused(5, true);
		assertEquals(State.PAUSED, channel(5).getState());
		audio.setChannelPaused(5, false);
		assertEquals(State.STARTED, channel(5).getState());

		// A stopped channel goes idle and is the one the next sound takes.
		audio.stopChannel(5);
		assertEquals(State.IDLE, channel(5).getState());
		assertEquals(5, audio.playSound(other, 1f, false));
		idle();
		assertEquals(State.STARTED, channel(5).getState());

		audio.stopAllChannels();
		for (int ch = 0; ch < 32; ch++) {
			assertFalse(audio.players.get(ch).isPlaying());
			assertEquals(State.IDLE, channel(ch).getState());
		}
		// After stopAllChannels, the next sound is expected on channel 0 again.
		assertEquals(0, audio.playSound(hit, 1f, false));
		idle();
		assertTrue(channel(0).getState() == State.STARTED);
	}
}
