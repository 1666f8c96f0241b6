/*
 * Applies instant damage each turn to the pet that owns the effect. The damage grows once the
 * battle passes its sudden-death turn. The pet's current effects can then adjust it through their
 * damaged hook before it is taken from life and reported.
 */
package com.evvetor.pokebattleengine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DamageEffect extends AttackEffect {

    private static final Logger LOGGER = Logger.getLogger(Battle.class.getName());
    static {
        LOGGER.setLevel(Level.INFO);
    }
    
    @Override
    public void perform(BattlePet source, BattlePet target, int level) {
        // The damage field is reset from the level value on each call, so adjustments from an
        // earlier turn do not carry over.
        damage = (int)getValue(level);

        if (source.getBattleTurnCount() > Battle.suddenDeathTurns) {
            // The turn count is rounded down to an even number. With sudden death at 20 turns,
            // turn 25 becomes 24, then 4 after the subtraction, and 10 damage grows to 10 +
            // 10*0.5*4 = 30.
            int turnCount = source.getBattleTurnCount();
            if (turnCount % 2 == 1)
                turnCount--;
            // For AI-controlled pets, the pet's own turn count times two replaces the battle
            // count.
            if (source.aiEnabled) {
                turnCount = source.turnCount * 2;
            }
            turnCount -= Battle.suddenDeathTurns;
            
            damage = (int)(damage + damage * 0.5 * turnCount);
        }
        
        for (CurrentEffect currentEffect : source.currentEffects) {
            currentEffect.effect.damaged(this, source, target, currentEffect.level);
        }

        // The clamp comes after the effect hooks, so a hook that drives damage negative cannot
        // turn this into healing.
        damage = Math.max(damage, 0);

        // extra instant damage
        damageDone = source.addLife(-damage);
        if (source.eventsEnabled && damageDone != 0) {
            source.battle
                    .addEvent(BattleEvent.BattleEventType.BattleEventDamage, source, -damageDone, null).elements = BattleHeaders.Element.fromInt(elements);
        }
    }

    @Override
    protected void initWithData(Map data) {
        super.initWithData(data);
        // This is set after the data is loaded, so it always overrides any priority found in the
        // data.
        priority = -1;
    }
    
    public BattleEffect.EffectType getEffectType() { return BattleEffect.EffectType.Dot; }

    public String getDescriptionWithValue(float value) {
        return String.format("suffers %d %s damage after each turn", (int)value, getElementString());
    }
}
