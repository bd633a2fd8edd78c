// Stand-in for the Bukkit API type org.bukkit.inventory.meta.ItemMeta (called members only).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable, ConfigurationSerializable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    ItemMeta clone();
}
