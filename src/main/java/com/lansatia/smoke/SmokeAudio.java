/*
 * Plays background music from a playlist of asset files through one MediaPlayer, and short sound
 * effects through a fixed pool of 32 channels. Music moves on through the completion callback:
 * onCompletion advances currentSong, wraps it to 0 and calls playMusic again, so the playlist
 * repeats. Effects are first registered with loadSound, which maps a returned integer id to a
 * filename. playSound then picks a channel with findPlayer, and the inner AudioPlayer either loads
 * that file asynchronously or replays it if the channel already holds it. The shared sfxVolume
 * scales each effect's volume when the effect starts.
 */
package com.lansatia.smoke;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class SmokeAudio implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener  {
	
	/**
	 * Asset paths in play order; currentSong indexes into this list.
	 */
	ArrayList<String> playlist;
	MediaPlayer mediaPlayer;
	Application application;
	
	/**
	 * Channel numbers passed in by callers are indexes 0 to MAX_PLAYERS-1 into players.
	 */
	private static final int MAX_PLAYERS = 32;
	Vector<AudioPlayer> players;
	
	/**
	 * Maps each id handed out by loadSound to its asset filename; AudioPlayer.start looks the file
	 * up here when it loads a channel.
	 */
	Hashtable<Integer, String> filenameHash = new Hashtable <Integer, String> ();
	
	int currentSong;
	/**
	 * Next sound id to hand out. It starts at 1, so the 0 that an idle or stopped AudioPlayer
	 * holds never matches a registered sound.
	 */
	int soundId;
	
	float sfxVolume;
	
	SmokeAudio(Application app) {
		
		application = app;
		playlist = new ArrayList<String>();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		players = new Vector<AudioPlayer>();
		soundId = 1;
		
		// The pool is filled once here; findPlayer and stopAllChannels index 0 to MAX_PLAYERS-1
		// and rely on every slot being present.
		for(int i = 0; i < MAX_PLAYERS; i++)
        {
            players.add(new AudioPlayer());
        }	
        currentSong = 0;		
        sfxVolume = 1.f;
	}
	
	void addToPlaylist(String filename) {
		playlist.add(filename);
	}
	
	void clearPlaylist() {
		playlist.clear();
		// Resetting the index keeps the next playMusic from reading past the end of a new, shorter
		// playlist.
		currentSong = 0;
	}
	
	/** Plays the current song of the playlist */
	void playMusic() {
		// With an empty playlist nothing happens, and whatever the player was doing is left alone.
		if (playlist.size() > 0) {
			// reset returns the player to its idle state, so setDataSource is allowed whatever
			// state the previous song left it in.
			mediaPlayer.reset();
			
			String fn = playlist.get(currentSong);
			
			try {
				AssetFileDescriptor afd = application.getAssets().openFd(fn);			
				 try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());		    	
			    	mediaPlayer.prepare();
			    } catch ( IllegalStateException e) {
			    	mediaPlayer.reset();			    	
			    	mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());		    	
			    	mediaPlayer.prepare();
			    }
				afd.close();

				mediaPlayer.start();
				
				if (Consts.DEBUG) Log.d("SX", "Playing " + fn);
			} catch (IOException err) {
				Log.e("SX", "Could not start playing " + fn + ": " + err.getMessage());
			}	
		}
	}
	
	void stopMusic() {
		mediaPlayer.stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: onError - " + what + " - " + extra);
		// Returning false makes MediaPlayer call the completion listener, so an error also moves
		// playback on to the next song.
		return false;
	}
	
	public void onCompletion(MediaPlayer mp) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: onCompletion " + currentSong);
		
		// Example: with 3 songs and currentSong 2, nowPlaying is 2 and currentSong becomes 3,
		// which wraps to 0, so song 0 plays next.
		int nowPlaying = currentSong++;
        if (currentSong >= playlist.size()) {
        	currentSong = 0;               
        }
        if (Consts.DEBUG) Log.d("SX", "SmokeAudio:" + nowPlaying + " is finished!");
        
        playMusic();
	}

	public void onPause() {
		if (Consts.DEBUG) Log.d("AudioSystem", "pause");
		mediaPlayer.pause();
	}
	
	public void onResume() {
		if (Consts.DEBUG) Log.d("AudioSystem", "resume");
		// If start throws IllegalStateException because the player is not in a startable state,
		// the exception is swallowed and resume does nothing.
		try {
			mediaPlayer.start();
		} catch (IllegalStateException err) {
			
		}
	}
	
	void stopAllChannels() {
		for(int i = 0; i < MAX_PLAYERS; i++)
        {
			players.get(i).stop();
        }        
	}

	void setChannelVolume(int ch, float vol) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: setChannelVolume not implemented");
	}
	

	void setChannelPitch(int ch, float p) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: setChannelPitch not implemented");
	}


	void setMusicVolume(float val) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: setMusicVolume: " + val);
		// Music volume is applied to both sides at once. Effect volume, in contrast, is only
		// stored and applied when each sound starts.
		mediaPlayer.setVolume(val, val);
	}

	void setSoundVolume(float val) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: setSoundVolume: " + val);
		// Only sounds started after this call use the new value; channels already playing keep
		// their volume.
		sfxVolume = val;
	}

	void stopChannel(int ch) {
		// An out-of-range channel is ignored, so passing the -1 that playSound returns on failure
		// does nothing.
		if (ch >= 0 && ch < MAX_PLAYERS) players.get(ch).stop();
	}

	float getChannelVolume(int ch) {
		return 0.f;
	}

	float getChannelPitch(int ch) {
		return 0.f;
	}

	boolean isPlayingUserMusic() {
		return false;
	}

	void setChannelPaused(int ch, boolean b) {
		if (ch >= 0 && ch < MAX_PLAYERS) players.get(ch).setPaused(b);
	}

	int loadSound(String filename) {
		if (Consts.DEBUG) Log.d("SX", "SmokeAudio: loadSound: " + filename);
		// No file is opened here. Each call issues a fresh id, even for a filename registered
		// before, so duplicate filenames get separate ids.
		filenameHash.put(soundId, filename);
		// The post-increment returns the current id and then advances it: the first call returns
		// 1, the next returns 2.
		return soundId++;
	}
	
	/**
	 * The first pass prefers a channel that already holds this sound, so it can be replayed
	 * without reloading; that channel may still be playing. The second pass takes the first
	 * channel not marked playing. It returns null when all 32 channels are busy.
	 */
	AudioPlayer findPlayer(int sfxId) {
		for(int i = 0; i < MAX_PLAYERS; i++)
        {
            AudioPlayer player = players.get(i);
            if (player.getId() == sfxId) return player;
       	}
		
		for(int i = 0; i < MAX_PLAYERS; i++)
        {
            AudioPlayer player = players.get(i);
            if (!player.isPlaying()) return player;
       	}
		return null;
	}
	
	/**
	 * One effect channel. isPlaying is set when a sound starts and cleared by completion or stop.
	 * isPreparing is true between prepareAsync and onPrepared, and start requests made in that
	 * window are dropped.
	 */
	class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
		
		MediaPlayer mediaPlayer;
		int id;
		boolean isPlaying;
		boolean isPreparing;
		AssetFileDescriptor afd;		
		
		public AudioPlayer() {
			mediaPlayer = new MediaPlayer();
		}

		@Override
		public synchronized void onCompletion(MediaPlayer mp) {
			if (Consts.DEBUG) Log.d("SX", "OnCompletion: " + id);
			isPlaying = false;
		}
		
		@Override
		public synchronized void onPrepared(MediaPlayer mp) {
			if (Consts.DEBUG) Log.d("SX", "OnPrepared: " + id);
			// Playback begins as soon as the asynchronous prepare finishes, so start never waits
			// for it.
			mp.start();
			isPreparing = false;
		}
		
		boolean isPlaying() {
			return isPlaying;
		}

		/** Frees the channel: the next sound on it is loaded again. */
		synchronized void stop() {
			// reset drops the loaded file, and id 0 keeps findPlayer's first pass from matching
			// this channel, so the next start on it loads the file again.
			mediaPlayer.reset();
			id = 0;
			isPlaying = false;
			isPreparing = false;
		}

		synchronized void setPaused(boolean paused) {
			// Pause and resume apply only to a loaded, playing channel; while preparing,
			// onPrepared will start the sound anyway.
			if (isPlaying && !isPreparing) {
				if (paused) mediaPlayer.pause();
				else mediaPlayer.start();
			}
		}
		
		boolean isPreparing() {
			return isPreparing;
		}

		int getId() {
			return id;
		}
		
		void start(int sfxId, float volume) {
				if (!isPreparing) {
					// A different id means the file must be loaded; the same id is replayed from
					// the start without reloading.
					if (id != sfxId)
					{
						mediaPlayer.reset();
						try {
							// The previous descriptor is closed before the next one is opened, so
							// each channel holds at most one open descriptor.
							if (afd != null) afd.close();
							String fn = filenameHash.get(sfxId); 
							if (Consts.DEBUG) Log.d("SX", "Preparing " + fn);
							
							afd = application.getAssets().openFd(fn);
							mediaPlayer.setOnCompletionListener(this);
							mediaPlayer.setOnPreparedListener(this);
							try {
								mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							} catch ( IllegalStateException e) {
								mediaPlayer.reset();
								mediaPlayer.setOnCompletionListener(this);
								mediaPlayer.setOnPreparedListener(this);
								mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());		    	
						    }
							isPreparing = true;
							mediaPlayer.prepareAsync();
						    // Example: sfxVolume 0.5 and volume 0.8 give 0.4 on each side.
						    mediaPlayer.setVolume(sfxVolume * volume, sfxVolume * volume);
						    // isPlaying and id are set before preparation finishes. So
						    // findPlayer's second pass already treats the channel as busy, and its
						    // first pass can match the id right away.
						    isPlaying = true;
						    id = sfxId;
						} catch (IOException err) {
							Log.e("SX", "Could not reset player: " + err.getMessage());
							// Clearing id makes the next start on this channel try loading again
							// rather than replaying.
							id = 0;
						}
					} else {
						mediaPlayer.setVolume(sfxVolume * volume, sfxVolume * volume);
						// Seeking to 0 before start restarts the sound from the beginning, even if
						// it is still playing.
						mediaPlayer.seekTo(0);
						mediaPlayer.start();
						isPlaying = true;
					}
				} else {
					if (Consts.DEBUG) Log.d("SX", "Tried to play a sound while preparing...");
				}
		}
	}
	
	/**
	 * The loop flag is not used. Returns the channel the sound plays on, or -1 when it was dropped.
	 */
	int playSound(int sfx, float vol, boolean loop) {
		AudioPlayer player = findPlayer(sfx);
		if (player == null) return -1;
		player.start(sfx, vol);
		// indexOf gives the channel number because each AudioPlayer object appears exactly once in
		// the pool.
		return players.indexOf(player);
	}	
}
