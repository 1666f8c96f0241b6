/*
 * Removes entries from the target pet's current effects. A purge that targets the enemy strips its
 * non-negative effects, and any other purge strips its negative ones.
 */
package com.evvetor.pokebattleengine;

import java.util.Iterator;

public class PurgeEffect extends BattleEffect {
	
	@Override
	public void perform(BattlePet effectTarget, BattlePet effectOwner, int level) {
		if (targetsEnemy) {
			// The loop removes through the iterator, so the list can shrink mid-walk without a
			// ConcurrentModificationException.
			for (Iterator<CurrentEffect> iterator = effectTarget.currentEffects.iterator(); iterator.hasNext();) {
				CurrentEffect currentEffect = iterator.next();
				if (currentEffect.effect.isNegative() == false) {
					iterator.remove();
				}
			}
		} else {
			for (Iterator<CurrentEffect> iterator = effectTarget.currentEffects.iterator(); iterator.hasNext();) {
				CurrentEffect currentEffect = iterator.next();
				if (currentEffect.effect.isNegative()) {
					iterator.remove();
				}
			}
		}
	}
}
