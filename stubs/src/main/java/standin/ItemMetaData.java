// Stand-in for the server's ItemMeta implementation (serialization alias "ItemMeta"): name, lore, enchantments.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemMetaData implements ItemMeta {
    private String name;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name == null || name.isEmpty() ? null : name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    // Level limits are not modelled: every level is accepted, as with ignoreLevelRestriction.
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(Objects.requireNonNull(enchantment), level), level);
    }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    /**
     * A mutable copy here; the server's item meta returns an immutable map.
     */
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean isEmpty() { return name == null && lore == null && enchants.isEmpty(); }

    public ItemMetaData clone() {
        ItemMetaData c = new ItemMetaData();
        c.name = name; c.setLore(lore); c.enchants.putAll(enchants);
        return c;
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMetaData m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && enchants.equals(m.enchants);
    }
    @Override public int hashCode() { return Objects.hash(name, lore, enchants); }
    @Override public String toString() { return "ItemMeta" + serialize(); }

    public Map<String, Object> serialize() {
        // No "meta-type" entry is written, unlike the server's item meta serialization.
        Map<String, Object> m = new LinkedHashMap<>();
        if (name != null) m.put("display-name", name);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            m.put("enchants", e);
        }
        return m;
    }
    public static ItemMetaData deserialize(Map<String, Object> m) {
        ItemMetaData d = new ItemMetaData();
        if (m.get("display-name") != null) d.setDisplayName(String.valueOf(m.get("display-name")));
        if (m.get("lore") instanceof List<?> l) { List<String> lore = new ArrayList<>(); for (Object o : l) lore.add(String.valueOf(o)); d.setLore(lore); }
        if (m.get("enchants") instanceof Map<?, ?> e) for (Map.Entry<?, ?> x : e.entrySet()) {
            Enchantment enchantment = Enchantment.getByName(String.valueOf(x.getKey()));
            // An unknown enchantment or a non-numeric level throws and rejects the whole meta,
            // whereas the server's meta silently skips such an entry.
            if (enchantment == null || !(x.getValue() instanceof Number n)) throw new IllegalArgumentException("Invalid enchantment: " + x);
            d.enchants.put(enchantment, n.intValue());
        }
        return d;
    }
}
