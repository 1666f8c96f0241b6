/*
 * Global tuning values. They are read from the first record of GameConstants content on the first
 * getInstance call and kept in a static field. Every later call returns that object, so the values
 * stay fixed for the process even if content is reloaded.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

public class GameConstants extends Model
{
  private static GameConstants _instance = null;
  public int life_stat_multiplier;
  public int attack_stat_multiplier;
  public int mana_stat_multiplier;
  public boolean pet_naming_enabled;
  public boolean kiip_enabled;
  public double sell_multiplier;
  public double battle_speed;
  public int sudden_death_turns;
  public int arena_cost;
  
  protected GameConstants()
  {
    
  }
  
  public static GameConstants getInstance(Context context)
  {
    if(GameConstants._instance == null) {
      _instance = Model.allContent(context, GameConstants.class).get(0);      
    }    
    return GameConstants._instance;
  }
}
