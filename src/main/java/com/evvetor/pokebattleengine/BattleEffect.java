/*
 * Defines the base battle effect. It is built by name from a data map and holds an element
 * bitmask, per-level values, a duration and a target side, plus no-op hooks that concrete effect
 * classes override. effectsFromData turns each map's "name" into a class through classByName,
 * creates it reflectively and fills it through initWithData, which also stamps a process-wide,
 * increasing effectId. apply decides whether the effect is stored on a pet as a CurrentEffect, run
 * at once, or both. Pets then run their stored entries each turn through perform, and they match
 * non-stacking entries by effectId.
 */
package com.evvetor.pokebattleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BattleEffect implements Serializable {
    private static final long serialVersionUID = 6740471080554386102L;
    /**
     * Next id to hand out; initWithData copies it into effectId and then increments it, so effects
     * get 1, 2, 3, ... in creation order.
     */
    protected static int _effect_index = 1;

    /**
     * Values are single bits, with UnknownEffect as 0; effectFromString and effectStringFromType
     * convert between these constants and their names.
     */
    enum EffectType {
        None(1),
        Shield(2),
        Dot(4),
        Resist(8),
        Buff(16),
        UnknownEffect(0);

        private final int value;
        EffectType(int e) {
            value = e;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * One effect held by a pet: the turns it has left, the level used to index values, and the
     * effect definition itself.
     */
    public static class CurrentEffect implements Serializable {
        private static final long serialVersionUID = 3723095415080121549L;
        public int duration;
        public int level;
        public BattleEffect effect;

        /**
         * Copies duration and level so a simulated pet can count down on its own, while the
         * BattleEffect reference is shared with the source entry.
         */
        public static CurrentEffect newInstance(CurrentEffect currentEffect) {
            CurrentEffect effect = new CurrentEffect();
            effect.duration = currentEffect.duration;
            effect.level = currentEffect.level;
            effect.effect = currentEffect.effect;
            return effect;
        }
    }

    public int elements;

    /**
     * ORs each named element into the current mask without clearing it first; e.g. ["fire",
     * "water"] on a fresh effect gives 1 | 2 = 3.
     */
    public void setElements(List<String> elements) {
        for (String e : elements) {
            BattleHeaders.Element element = BattleHeaders.Element.stringToElement(e);
            this.elements |= element.getValue();
        }
    }

    /**
     * An "elements" list takes precedence over a single "element" string. A missing "element" maps
     * to AllElements (31) because stringToElement treats null as all. "stacks" defaults to false,
     * and targetsEnemy is true only for target "enemy". Priority 0 puts the effect in
     * BattlePet.performEffects rather than performDamageEffects.
     */
    protected void initWithData(Map data) {
        effectId = _effect_index;
        priority = 0;
        if (data.containsKey("elements")) {
            setElements((List<String>)data.get("elements"));
        }
        else {
            String element = (String) data.get("element");
            this.elements = BattleHeaders.Element.stringToElement(element).getValue();
        }
        this.values = (List<Number>)data.get("values");
        this.identifier = (String)data.get("identifier");
        this.stacks = getBoolean("stacks", data);
        this.targetsEnemy = ((String)data.get("target")).equals("enemy");
        this.duration = (Integer) data.get("duration");
        _effect_index++;
    }

    protected Boolean getBoolean(String key, Map data) {
        if (data.containsKey(key)) {
            return (Boolean) data.get(key);
        }

        return false;
    }

    /**
     * True when any bit overlaps, so a combined mask passes if it shares even one element.
     */
    protected boolean containsElement(int e) {
        return (this.elements & e) != 0;
    }

    protected boolean containsElement(BattleHeaders.Element e) {
        return (elements & e.getValue()) != 0;
    }

    public int effectId;
    public int priority;
    public int duration;
    public int abilityId;
    public boolean shouldPurge;
    public boolean stacks;
    public boolean targetsEnemy;
    public String identifier;
    public List<Number> values;

    /**
     * Levels are 1-based: level 1 reads values[0].
     */
    public float getValue(int level) {
        return values.get(level - 1).floatValue();
    }

    /**
     * Enemy-targeted effects always run at once on the opponent, with the roles swapped, and are
     * also stored on it when duration > 0. Self-targeted effects with duration 0 are stored and
     * run now. Longer ones are stored as duration + 1 and not run here, because
     * BattlePet.useAbility then runs performEffects and decrements. So duration 2 is stored as 3,
     * acts this turn and is left at 2.
     */
    public void apply(BattlePet owner, BattlePet opponent, int level) {
        if (targetsEnemy) {
            if (duration > 0) {
                opponent.addEffect(this, level, duration);
            }
            perform(opponent, owner, level);
        }
        else {
            if (duration == 0)  {
                owner.addEffect(this, level, duration);
                perform(owner, opponent, level);
            }
            else {
                owner.addEffect(this, level, duration + 1);
            }
        }
    }

    public void perform(BattlePet owner, BattlePet opponent, int level) {}
    public void beforeAttack(AttackEffect attackEffect, BattlePet owner, BattlePet opponent, int level) {}
    public void afterAttack(AttackEffect attackEffect, BattlePet owner, BattlePet opponent, int level) {}
    public void incomingAttack(AttackEffect attackEffect, BattlePet owner, BattlePet opponent, int level) {}
    public void attacked(AttackEffect attackEffect, BattlePet owner, BattlePet opponent, int level) {}
    public void damaged(AttackEffect attackEffect, BattlePet owner, BattlePet opponent, int level) {}
    public boolean isNegative() {return this.targetsEnemy;}
    public EffectType getEffectType(){return EffectType.None;}
    public boolean isBuff() {return this.duration > 0;}
    /**
     * The base getDescriptionWithValue returns null, so only subclasses produce text here.
     */
    public String getDescriptionAtLevel(int level) {return this.getDescriptionWithValue(this.getValue(level));}
    public String getDescriptionWithValue(float value) { return null; }

    /**
     * Returns "all" only for the exact mask 31. Otherwise it names the set bits in the fixed order
     * physical, fire, lightning, water, nature and trims the trailing separator; e.g. mask 3 gives
     * "fire, water" and mask 0 gives "".
     */
    public String getElementString() {
        String result = "";
        if (this.elements == BattleHeaders.Element.AllElements.getValue()) {
            result = "all";
        }
        else {
            if ((elements & BattleHeaders.Element.PhysicalElement.getValue()) > 0) result += "physical, ";
            if ((elements & BattleHeaders.Element.FireElement.getValue()) > 0) result += "fire, ";
            if ((elements & BattleHeaders.Element.LightningElement.getValue()) > 0) result += "lightning, ";
            if ((elements & BattleHeaders.Element.WaterElement.getValue()) > 0) result += "water, ";
            if ((elements & BattleHeaders.Element.NatureElement.getValue()) > 0) result += "nature, ";

            if (result.length() > 0) result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Capitalises each underscore-separated part and appends Effect; e.g. "fire_shield" becomes
     * com.evvetor.pokebattleengine.FireShieldEffect. If that class does not load, the stack trace
     * is printed and null is returned.
     */
    public static Class classByName(String name) {
        String[] parts = name.split("_");
        String className = "com.evvetor.pokebattleengine.";
        for (String part : parts) {
            className += part.substring(0,1).toUpperCase() + part.substring(1).toLowerCase();
        }
        className += "Effect";

        Class effectClass = null;
        try {
            effectClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return effectClass;
    }

    /**
     * Keeps input order and needs an accessible no-argument constructor. Entries failing with
     * InstantiationException or IllegalAccessException are logged and left out.
     */
    public static List<BattleEffect> effectsFromData(List<HashMap> data) {
        List<BattleEffect> effects = new ArrayList<>();
        for (HashMap effectData : data) {
            String name = (String) effectData.get("name");

            try {
                Class effectClass = classByName(name);
                BattleEffect effect = (BattleEffect)effectClass.newInstance();
                effect.initWithData(effectData);
                effects.add(effect);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return effects;
    }

    /**
     * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is BattleEffect, as in BattlePet.addEffect.
     */
    public boolean equals(BattleEffect other) {
        return effectId == other.effectId;
    }

    /**
     * Exports elements as the raw bitmask; identifier, priority and abilityId are not included.
     */
    public Map toDict() {
        Map effectDictionary = new HashMap();
        effectDictionary.put("effectId", effectId);
        effectDictionary.put("elements", elements);
        effectDictionary.put("duration", duration);
        effectDictionary.put("stacks", stacks);
        effectDictionary.put("targetsEnemy", targetsEnemy);
        effectDictionary.put("values", values);
        return effectDictionary;
    }

    /**
     * Case-insensitive; any other name gives UnknownEffect.
     */
    public EffectType effectFromString(String str)
    {
        str = str.toLowerCase();
        if (str.equals("none"))
        {
            return EffectType.None;
        }
        else if (str.equals("shield"))
        {
            return EffectType.Shield;
        }
        else if (str.equals("dot"))
        {
            return EffectType.Dot;
        }
        else if (str.equals("resist"))
        {
            return EffectType.Resist;
        }
        else if (str.equals("buff"))
        {
            return EffectType.Buff;
        }

        return EffectType.UnknownEffect;
    }

    /**
     * UnknownEffect has no case and yields an empty string.
     */
    public String effectStringFromType(EffectType type) {
        String str = "";

        switch (type) {
            case None:
                str = "None";
                break;

            case Shield:
                str = "Shield";
                break;

            case Dot:
                str = "Dot";
                break;

            case Resist:
                str = "Resist";
                break;

            case Buff:
                str = "Buff";
                break;
        }

        return str;
    }

}
