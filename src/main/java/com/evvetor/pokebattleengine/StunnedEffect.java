/*
 * Supplies one lazily built stun effect, shared by every caller, with duration 1 that targets the
 * enemy.
 */
package com.evvetor.pokebattleengine;

public class StunnedEffect extends BattleEffect {
	static StunnedEffect _instance;
	
	/**
	 * The first call builds and configures the instance, and every later call returns that same
	 * object.
	 */
	public static StunnedEffect getInstance() {
		if (_instance == null) {
			_instance = new StunnedEffect();
			_instance.effectId = 102030;
			_instance.duration = 1;
			_instance.targetsEnemy = true;
		}
	
		return _instance;
	}
	
	
	@Override
	public String getDescriptionWithValue(float value) {
		return "stunned";
	}
	
}
