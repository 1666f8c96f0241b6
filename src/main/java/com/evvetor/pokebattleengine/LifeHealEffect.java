/*
 * Heals the owning pet by a fixed amount each time it is performed, and reports the actual amount
 * healed.
 */
package com.evvetor.pokebattleengine;

import java.util.Map;

public class LifeHealEffect extends BattleEffect {
    protected void initWithData(Map data) {
        super.initWithData(data);

        // This runs after the data is loaded, so the priority is always 1 whatever the data says.
        priority = 1;
    }

    public void perform(BattlePet source, BattlePet target, int level) {
        // A pet at zero life is skipped, so healing never brings it back.
        if (source.currentLife != 0) {
            float value = getValue(level);
            int heal = source.addLife((int)value);
            if (source.eventsEnabled) {
                source.battle
                        .addEvent(BattleEvent.BattleEventType.BattleEventLifeHeal, source, heal, null);
            }
        }
    }
    
    public String getDescriptionWithValue(float value) {
        return String.format("heals %d life", (int)value);
    }
}
