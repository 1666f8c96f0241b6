/*
 * Plays one looping music track through a MediaPlayer and short sound effects through a SoundPool,
 * with mute checks done through methods that subclasses can override. Music is loaded
 * asynchronously, and a listener set up in the constructor starts it once it is prepared. Each
 * sound resource is loaded into the pool once and its pool ID is cached for reuse.
 */
package com.evvetor.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import com.evvetor.util.ZUtils;

import java.io.IOException;
import java.util.HashMap;

public class ZMediaPlayer {
	public static final String TAG = "ZMediaPlayer";
	/**
	 * At most five pool sounds can play at the same time.
	 */
	protected static final int maxSounds = 5;
	protected MediaPlayer player;
	protected SoundPool pool;
	private String packageName;
	
	/**
	 * Maps a resource ID to the ID the SoundPool assigned when it loaded that resource.
	 */
	private HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	
	public ZMediaPlayer(String packageName) {
		player = new MediaPlayer();
		// playMusic only calls prepareAsync, so playback starts here once preparation completes.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		
		pool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
		
		this.packageName = packageName;
	}
	
	public boolean getMuteSound(Context context) {
		return false; //Override in subclasses, returns false by default
	}
	
	public boolean getMuteMusic(Context context) {
		return false; //Override in subclasses, returns false by default
	}
	
	public void playMusic(Context context, int resourceId) {
		if (getMuteMusic(context)) {
			stopMusic();
		} else {
			try {
				if (player.isPlaying()) player.stop();
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(context, Uri.parse("android.resource://" + packageName + "/"+ resourceId));
				player.setLooping(true);
				player.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first request for a resource loads it and caches the ID; later requests return the
	 * cached ID without loading it again.
	 */
	protected int getSoundIdForResource(Context context, int resourceId) {
		int soundId;
		if (soundIds.containsKey(resourceId)) {
			soundId = soundIds.get(resourceId);
		} else {
			soundId = pool.load(context, resourceId, 1);
			soundIds.put(resourceId, soundId);
		}
		return soundId;
	}
	
	public void playSound(Context context, int resourceId) {
		if (!getMuteSound(context)) {
			int soundId = getSoundIdForResource(context, resourceId);
			// Full left and right volume, lowest priority, no repeats, normal playback rate.
			pool.play(soundId, 1, 1, 0, 0, 1);
		}
	}
	
	/**
	 * Resolves the name to a resource ID through ZUtils and then plays it like any other resource.
	 */
	public void playSound(Context context, String soundName) {
		playSound(context, ZUtils.getSoundResourceByName(context, soundName));
	}
	
	public void pauseMusic() {
		if (player.isPlaying()) player.pause();
	}
	
	/**
	 * Does nothing when nothing is playing, including while a track is still being prepared.
	 */
	public void stopMusic() {
		if (player.isPlaying()) player.stop();
	}

}
