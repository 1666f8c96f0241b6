/*
 * Holds shared battle constants: the Element enum, whose values are single bits so any set of
 * elements fits in one int mask, with conversions from text and from int.
 */
package com.evvetor.pokebattleengine;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class BattleHeaders {
    public enum Element {
        FireElement(1),
        WaterElement(2),
        LightningElement(4),
        NatureElement(8),
        PhysicalElement(16),
        /**
         * 31 = 1 + 2 + 4 + 8 + 16, every element bit set.
         */
        AllElements(31);

        private final int value;
        Element(int e) {
            value = e;
        }
        public int getValue() {
            return value;
        }

        /**
         * Case-sensitive; null counts as "all", and an unrecognised string returns null.
         */
        public static Element stringToElement(String string) {
            if (string == null || string.equals("all")) {
                return Element.AllElements;
            }
            else if (string.equals("water")) {
                return Element.WaterElement;
            }
            else if (string.equals("fire")) {
                return Element.FireElement;
            }
            else if (string.equals("nature")) {
                return Element.NatureElement;
            }
            else if (string.equals("lightning")) {
                return Element.LightningElement;
            }
            else if (string.equals("physical")) {
                return Element.PhysicalElement;
            }

            return null;
        }

        /**
         * Filled once when the enum initialises. fromInt finds only exact values, so 31 gives
         * AllElements but a mixed mask like 3 gives null.
         */
        private static final Map<Integer, Element> lookup = new HashMap<Integer, Element>();
        static {
            for (Element e : EnumSet.allOf(Element.class))
                lookup.put(e.getValue(), e);
        }

        public static Element fromInt(int i) {
            return lookup.get(i);
        }
    }
}
