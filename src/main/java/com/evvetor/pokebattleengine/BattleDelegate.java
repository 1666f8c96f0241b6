/*
 * Callback that Battle invokes when a battle ends.
 */
package com.evvetor.pokebattleengine;

public interface BattleDelegate {
	
	public void battleDidEnd();

}
