// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack (called members only).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.ItemMetaData;

// Value semantics: equality is type + damage + meta (+ amount for equals). Meta is held as a
// private copy; an empty meta is stored as none, so hasItemMeta() means "has name, lore or enchantment".
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private int amount;
    private final short damage;
    private ItemMetaData meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }
    @Deprecated public ItemStack(Material type, int amount, short damage) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type; this.amount = amount; this.damage = damage;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    @Deprecated public short getDurability() { return damage; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? new ItemMetaData() : meta.clone(); }
    /**
     * Always returns true here; Bukkit returns false when the given meta cannot be applied to this
     * item's material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || ((ItemMetaData) itemMeta).isEmpty() ? null : ((ItemMetaData) itemMeta).clone();
        return true;
    }
    /**
     * The map returned here is a mutable copy, whereas Bukkit hands back an immutable map.
     */
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? new LinkedHashMap<>() : meta.getEnchants(); }
    public boolean isSimilar(ItemStack o) { return o != null && type == o.type && damage == o.damage && Objects.equals(meta, o.meta); }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, damage, meta); }
    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (damage != 0 ? ", damage " + damage : "") + (meta != null ? ", " + meta : "") + "}";
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        if (damage != 0) m.put("damage", (int) damage);
        if (meta != null) m.put("meta", meta);
        return m;
    }
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf(String.valueOf(m.get("type"))),
            m.get("amount") instanceof Number n ? n.intValue() : 1, m.get("damage") instanceof Number d ? d.shortValue() : (short) 0);
        if (m.get("meta") instanceof ItemMetaData meta) s.setItemMeta(meta);
        return s;
    }
}
