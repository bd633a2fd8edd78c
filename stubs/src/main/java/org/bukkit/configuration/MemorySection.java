// Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection (called members only).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

// Paths are '.'-separated. Getters without an explicit default fall back to the root's defaults
// (looked up by full path); getters given a default ignore them, as in Bukkit.
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() { root = this; fullPath = ""; }
    private MemorySection(MemorySection parent, String key) {
        root = parent.root; fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    private Object dflt(String path) {
        Configuration d = root instanceof Configuration c ? c.getDefaults() : null;
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }
    // The section that holds the last path segment; missing or non-section steps are (re)created on demand.
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        for (int from = 0, dot; (dot = path.indexOf('.', from)) >= 0; from = dot + 1) {
            String key = path.substring(from, dot);
            if (!(s.map.get(key) instanceof MemorySection)) {
                if (!create) return null;
                s.map.put(key, new MemorySection(s, key));
            }
            s = (MemorySection) s.map.get(key);
        }
        return s;
    }
    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }
    // Wrong-typed values read as the default, as in Bukkit.
    private <T> T typed(String path, Class<T> type, T def) { Object v = get(path, null); return type.isInstance(v) ? type.cast(v) : def; }
    private <T> T typed(String path, Class<T> type) { Object d = dflt(path); return typed(path, type, type.isInstance(d) ? type.cast(d) : null); }

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }
    public Map<String, Object> getValues(boolean deep) { Map<String, Object> r = new LinkedHashMap<>(); collect(r, "", deep); return r; }
    private void collect(Map<String, Object> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            into.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) s.collect(into, prefix + e.getKey() + ".", true);
        }
    }
    public boolean contains(String path) { return get(path) != null; }
    public Object get(String path) { return get(path, dflt(path)); }
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }
    public void set(String path, Object value) {
        if (value != null) { holder(path, true).map.put(last(path), value); return; }
        MemorySection s = holder(path, false);
        if (s != null) s.map.remove(last(path));
    }
    public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true), created = new MemorySection(s, last(path));
        s.map.put(last(path), created);
        return created;
    }
    // Nested maps become sections; other values are stored as they are.
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection created = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) created.createSection(String.valueOf(e.getKey()), m);
            else created.set(String.valueOf(e.getKey()), e.getValue());
        }
        return created;
    }
    public String getString(String path) { Object d = dflt(path); return getString(path, d == null || d instanceof ConfigurationSection ? null : d.toString()); }
    /**
     * Unlike Bukkit, which returns a section's toString, a section here reads as def, and
     * getString(path) likewise ignores a default that is a section.
     */
    public String getString(String path, String def) { Object v = get(path, null); return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    public int getInt(String path) { Number n = typed(path, Number.class); return n == null ? 0 : n.intValue(); }
    public int getInt(String path, int def) { return typed(path, Number.class, def).intValue(); }
    public long getLong(String path) { Number n = typed(path, Number.class); return n == null ? 0 : n.longValue(); }
    public long getLong(String path, long def) { return typed(path, Number.class, def).longValue(); }
    public double getDouble(String path, double def) { return typed(path, Number.class, def).doubleValue(); }
    public boolean getBoolean(String path) { Boolean b = typed(path, Boolean.class); return b != null && b; }
    public boolean getBoolean(String path, boolean def) { return typed(path, Boolean.class, def); }
    public List<?> getList(String path) { return typed(path, List.class); }
    public List<?> getList(String path, List<?> def) { return typed(path, List.class, def); }
    public List<String> getStringList(String path) {
        List<String> r = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(o.toString());
        return r;
    }
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> r = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (o instanceof Map<?, ?> m) r.add(m);
        return r;
    }
    public ItemStack getItemStack(String path) { return typed(path, ItemStack.class); }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    /**
     * When only the defaults hold a section, this returns that default section itself, whereas
     * Bukkit creates a new empty section at the path.
     */
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
}
