/*
 * Holds the settings for a dispel: which kind of effects to remove, a bitmask of effect types for
 * targeted dispels, and whether passive effects count.
 */
package com.evvetor.pokebattleengine;

public class DispelEffect extends BattleEffect {
    public enum DispelType {
        All,
        Positive,
        Negative,
        Target,
        
        TypeCount,
    }
    
    DispelType dispelType;
    int targetEffectTypes; // bitmask of effect types
    boolean dispelPassive;

}
