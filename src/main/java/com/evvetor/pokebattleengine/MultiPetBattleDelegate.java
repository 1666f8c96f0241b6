/*
 * The callback that receives each batch of events after the match updates.
 */
package com.evvetor.pokebattleengine;

import java.util.List;

public interface MultiPetBattleDelegate {
    public void battleDidCompleteEvents(List<BattleEvent> events);
}
