/*
 * Loads one button sound into a SoundPool and plays it at a level that follows the music stream's
 * current volume.
 */
package com.spark.java;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.spark.smarthome.R;

public class VoicePlay {
	public SoundPool pool;
	public int sourceid;
	public Activity mContext;

	public VoicePlay(Activity mContext) {
		this.mContext = mContext;
		// Ties the activity's hardware volume keys to the music stream, the same stream that
		// play() reads its level from.
		this.mContext.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		this.sourceid = this.pool.load(this.mContext, R.raw.button13, 0);
	}

	public void play() {
		AudioManager am = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Both operands are floats, so a level of 6 out of 15 gives 0.4 for both channels.
		float volumnRatio = volumnCurrent / audioMaxVolumn;
		// Priority 0, no loop and rate 1 play the sound once at normal speed.
		this.pool.play(this.sourceid, volumnRatio, volumnRatio, 0, 0, 1);
	}
}
