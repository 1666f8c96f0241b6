/*
 * Game-specific sound player built on ZMediaPlayer. A single instance is created lazily with the
 * game's package string and serves the whole app. initialize requests a sound id for every raw
 * sound resource up front. The two mute overrides read the trainer's saved sound-effect and music
 * settings, so muting follows those preferences on every query.
 */
package com.evvetor.monsterkingdom.media;

import android.content.Context;

import com.evvetor.media.ZMediaPlayer;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.TrainerPreference;

public class MKMediaPlayer extends ZMediaPlayer
{

  private static MKMediaPlayer instance;

  public MKMediaPlayer(String pkg)
  {
    super(pkg);
  }

  public static MKMediaPlayer getInstance()
  {
    // Created on the first call; every later call returns that same object.
    if (instance == null) {

      instance = new MKMediaPlayer("com.evvetor.monsterkingdom");
    }
    return instance;
  }

  public static void initialize(Context context)
  {
    MKMediaPlayer mp = MKMediaPlayer.getInstance();
    // preload every sound so playback doesn't stall on first use
    int[] sounds = {
        R.raw.task_complete,
        R.raw.shop_music,
        R.raw.evolution,
        R.raw.curse,
        R.raw.victory,
        R.raw.superpower,
        R.raw.powerup,
        R.raw.splash,
        R.raw.defeat,
        R.raw.curse_alternative,
        R.raw.shock,
        R.raw.bolt,
        R.raw.new_task,
        R.raw.debuff,
        R.raw.twinkle,
        R.raw.impact,
        R.raw.jump,
        R.raw.smack,
        R.raw.shield,
        R.raw.your_turn,
        R.raw.shield_bounce,
        R.raw.used_ability,
        R.raw.spark,
        R.raw.fireball,
        R.raw.waterball,
        R.raw.powerup_high,
        R.raw.hover,
        R.raw.mushroom_reward,
    };
    for (int sound : sounds) {

      mp.getSoundIdForResource(context, sound);
    }
  }

  @Override
  public boolean getMuteSound(Context context)
  {
    // Mute is the inverse of the stored setting, so an enabled setting means not muted; music
    // muting below follows the same rule.
    return !TrainerPreference.isSoundEffectEnabled(context);
  }

  @Override
  public boolean getMuteMusic(Context context)
  {
    return !TrainerPreference.isMusicEnabled(context);
  }
}
