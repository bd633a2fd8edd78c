// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment (called members only).
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

// One object per enchantment; the legacy name (e.g. DURABILITY) resolves to the same object as the modern one.
public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();
    static {
        for (String[] names : new String[][] {{"UNBREAKING", "DURABILITY"}, {"SHARPNESS", "DAMAGE_ALL"}, {"EFFICIENCY", "DIG_SPEED"}, {"MENDING"}}) {
            Enchantment e = new Enchantment(names[0]);
            for (String name : names) BY_NAME.put(name, e);
        }
    }
    private final String name;
    private Enchantment(String name) { this.name = name; }
    @Deprecated public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }
    public String getName() { return name; }
    @Override public String toString() { return "Enchantment[" + name + "]"; }
}
