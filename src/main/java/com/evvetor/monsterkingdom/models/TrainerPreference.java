/*
 * Answers boolean trainer settings from three sources in turn: the trainer's own value from
 * GameService.getTrainerPreferences, then the matching Preference's default_setting, then false.
 * The three constants are the preference ids that the convenience methods pass.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import com.evvetor.monsterkingdom.network.GameService;

import java.util.List;

public class TrainerPreference extends Model {

	public static final int kMusicPreference = 1000;
	public static final int kSoundEffectPreference = 2000;
	public static final int kEnergyRechargeNotification = 3000;
	
	/**
	 * The first trainer preference whose preference_id equals key decides, e.g. key 1000 stored as
	 * false gives false even when that Preference defaults to true.
	 */
	public static boolean settingForKey(Context context, int key) {
		for (TrainerPreference tp : GameService.getTrainerPreferences()) {
			if (tp.preference_id == key) {
				return tp.setting;
			}
		}
		// fall back to the preference's default setting
		List<Preference> preferences = Model.allContent(context, Preference.class);
		for (Preference p : preferences) {
			if (p.id == key) {
				return p.default_setting;
			}
		}
		// Reached only when neither list holds the key.
		return false;
	}
	
	public static boolean isMusicEnabled(Context context) {
		return settingForKey(context, kMusicPreference);
	}
	
	public static boolean isSoundEffectEnabled(Context context) {
		return settingForKey(context, kSoundEffectPreference);
	}
	
	public static boolean isEnergyRechargeNotificationEnabled(Context context) {
		return settingForKey(context, kEnergyRechargeNotification);
	}
	
	public int preference_id;
	public int trainer_id;
	public boolean setting;
}
