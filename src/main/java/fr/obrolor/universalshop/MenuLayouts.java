/*
 * Validates a menu configuration against the built-in menu specs and turns each menu into a Layout
 * that maps the default slot numbers a menu is built with to configured slots. The constructor
 * checks every key, the row count, slot ranges and duplicates, and throws IllegalArgumentException
 * on the first problem, with the message prefixed by "menus.yml". At runtime, apply copies items
 * and action bindings from an inventory built in the default shape into a new inventory of the
 * configured size. It then fills the background and the decorations. get and apply accept only the
 * ids registered in the static block.
 */
package fr.obrolor.universalshop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Configuration-backed slot layout for every customizable chest menu. */
public final class MenuLayouts {
    /**
     * Insertion-ordered registry of default shapes, and the only menu ids accepted, both as
     * top-level YAML keys and by get.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();

    static {
        // Arguments are the id, the default row count, the paginated content slots in page order,
        // and then the control slots; for browse, range(0, 35) gives 36 content slots in a 54-slot
        // chest.
        spec("browse", 6, range(0, 35), 37, 38, 39, 41, 43, 45, 46, 47, 48, 49, 50, 51, 52, 53);
        spec("categories", 6, range(0, 44), 45, 49, 53);
        spec("sort", 3, new int[0], 10, 13, 16, 22);
        spec("confirm", 4, new int[0], 11, 13, 15, 18, 19, 20, 21, 23, 24, 26);
        spec("sellall", 6, range(18, 44), 11, 13, 15);
        spec("market", 6, range(0, 35), 36, 37, 38, 39, 40, 41, 42, 43, 45, 49, 52, 53);
        spec("market-create", 3, new int[0], 11, 13, 15);
        spec("market-confirm", 3, new int[0], 11, 13, 15);
        spec("admin", 6, new int[0], 4, 10, 11, 12, 13, 14, 15, 16, 17, 18, 45, 46, 47, 49, 51, 53);
        spec("editor-list", 6, range(0, 44), 45, 46, 48, 50, 52, 53);
        spec("editor-product", 6, new int[0], 4, 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 35, 45, 47, 49, 53);
        spec("editor-confirm", 3, new int[0], 11, 13, 15);
        spec("editor-preview", 3, new int[0], 13, 22);
    }

    /**
     * Both ends are inclusive, so range(18, 44) returns 27 values; first must not exceed last.
     */
    private static int[] range(int first, int last) {
        int[] result = new int[last - first + 1];
        for (int i = 0; i < result.length; i++) result[i] = first + i;
        return result;
    }

    private static void spec(String id, int rows, int[] content, int... controls) {
        SPECS.put(id, new Spec(rows, content, controls));
    }

    /**
     * Default shape: content and controls hold the source slot numbers the menu code places items
     * on.
     */
    private static final class Spec {
        final int rows;
        final int[] content;
        final int[] controls;
        Spec(int rows, int[] content, int[] controls) { this.rows = rows; this.content = content; this.controls = controls; }
    }

    /**
     * A fixed icon repeated on every slot in slots; lore is copied into an array.
     */
    static final class Decoration {
        final Material material;
        final String name;
        final String[] lore;
        final List<Integer> slots;

        Decoration(Material material, String name, List<String> lore, List<Integer> slots) {
            this.material = material; this.name = name; this.lore = lore.toArray(new String[0]); this.slots = slots;
        }
    }

    /**
     * size is rows * 9, positions maps each default source slot to its configured target, and
     * content lists target slots in page order. reserved holds every target used, so content,
     * controls and decorations never share a slot.
     */
    public static final class Layout {
        final int size;
        final String title;
        final String background;
        final Map<Integer, Integer> positions = new LinkedHashMap<>();
        final List<Integer> content = new ArrayList<>();
        final List<Decoration> decorations = new ArrayList<>();
        final Set<Integer> reserved = new HashSet<>();
        Layout(int size, String title, String background) { this.size = size; this.title = title; this.background = background; }
        /**
         * Items per page, which may be smaller than the default content count.
         */
        public int capacity() { return content.size(); }
        /**
         * Returns -1 for a source slot that has no position, such as a default content slot
         * dropped by a shorter content-slots list.
         */
        int target(int source) { Integer slot = positions.get(source); return slot == null ? -1 : slot; }
    }

    private final Map<String, Layout> layouts = new LinkedHashMap<>();

    public MenuLayouts(YamlConfiguration yaml) {
        // Unknown top-level keys are rejected before any menu is read.
        for (String key : yaml.getKeys(false)) if (!SPECS.containsKey(key)) fail(key, "unknown menu");
        for (Map.Entry<String, Spec> entry : SPECS.entrySet()) {
            String id = entry.getKey();
            Spec spec = entry.getValue();
            // A missing menu keeps its defaults with section null; a present value that is not a
            // section fails.
            if (yaml.contains(id) && !yaml.isConfigurationSection(id)) fail(id, "expected a section");
            ConfigurationSection section = yaml.getConfigurationSection(id);
            int rows = section == null ? spec.rows : integer(section.get("rows", spec.rows), id + ".rows");
            if (rows < 1 || rows > 6) fail(id, "rows must be 1 through 6");
            // An empty title makes apply use its default title, and a null background makes it use
            // the default background.
            Layout layout = new Layout(rows * 9, section == null ? "" : section.getString("title", ""), section == null ? null : section.getString("background", null));
            if (section != null) for (String key : section.getKeys(false)) if (!Arrays.asList("rows", "title", "background", "content-slots", "slots", "decorations").contains(key)) fail(id, "unknown setting " + key);
            // An empty background skips validation, and in apply it resolves to no material, so no
            // filler is drawn.
            if (layout.background != null && !layout.background.isEmpty()) material(layout.background, id + ".background");

            List<Integer> content = new ArrayList<>();
            if (section != null && section.contains("content-slots")) content = slots(section.get("content-slots"), id + ".content-slots");
            else for (int slot : spec.content) content.add(slot);
            // For browse (36 defaults), a list of 20 slots passes, while an empty list or one with
            // 37 slots fails.
            if (content.size() > spec.content.length || (spec.content.length > 0 && content.isEmpty())) fail(id, "content-slots must contain 1 through " + spec.content.length + " slots");
            if (spec.content.length == 0 && !content.isEmpty()) fail(id, "this menu has no paginated content");
            // The i-th configured slot replaces the i-th default slot, so the configured order
            // sets the page order.
            for (int i = 0; i < content.size(); i++) {
                reserve(layout, content.get(i), id);
                layout.positions.put(spec.content[i], content.get(i));
                layout.content.add(content.get(i));
            }

            ConfigurationSection mapping = section == null ? null : section.getConfigurationSection("slots");
            // A slots value that is present but is not a section fails; keys are the default
            // control numbers as strings.
            if (section != null && section.contains("slots") && mapping == null) fail(id, "slots must be a section with quoted slot keys");
            Set<String> allowed = new HashSet<>();
            for (int source : spec.controls) {
                String key = String.valueOf(source);
                allowed.add(key);
                // An unmapped control keeps its default slot and is still reserved, so it fails if
                // a moved content slot already took that slot.
                int target = mapping == null ? source : integer(mapping.get(key, source), id + ".slots." + key);
                reserve(layout, target, id);
                layout.positions.put(source, target);
            }
            // Keys that are not this menu's control numbers are rejected.
            if (mapping != null) for (String key : mapping.getKeys(false)) if (!allowed.contains(key)) fail(id, "unknown control slot " + key);

            if (section != null && section.contains("decorations")) {
                Object raw = section.get("decorations");
                if (!(raw instanceof List)) fail(id, "decorations must be a list");
                for (Object value : (List<?>) raw) {
                    if (!(value instanceof Map)) fail(id, "each decoration must be a map");
                    Map<?, ?> deco = (Map<?, ?>) value;
                    for (Object key : deco.keySet()) if (!Arrays.asList("material", "name", "lore", "slots").contains(key)) fail(id, "unknown decoration setting " + key);
                    // A decoration without a slots list fails here, and reserving its slots keeps
                    // it off content, controls and other decorations.
                    List<Integer> targets = slots(deco.get("slots"), id + ".decorations.slots");
                    for (int target : targets) reserve(layout, target, id);
                    Material type = material(String.valueOf(deco.get("material")), id + ".decorations.material");
                    List<String> lore = new ArrayList<>();
                    if (deco.containsKey("lore")) {
                        if (!(deco.get("lore") instanceof List)) fail(id, "decoration lore must be a list");
                        for (Object line : (List<?>) deco.get("lore")) lore.add(String.valueOf(line));
                    }
                    // The name defaults to a single space.
                    layout.decorations.add(new Decoration(type, deco.containsKey("name") ? String.valueOf(deco.get("name")) : " ", lore, targets));
                }
            }
            layouts.put(id, layout);
        }
    }

    /**
     * File and YAML errors propagate to the caller unchanged.
     */
    static MenuLayouts load(File file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        return new MenuLayouts(yaml);
    }

    public Layout get(String id) {
        Layout result = layouts.get(id);
        if (result == null) throw new IllegalArgumentException("Unknown chest menu: " + id);
        return result;
    }

    private static int integer(Object value, String path) {
        // Accepts any Number whose double value equals its int value: 3 and 3.0 pass, while 3.5, a
        // value outside the int range and the string "3" fail.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) fail(path, "expected an integer");
        return ((Number) value).intValue();
    }

    private static List<Integer> slots(Object value, String path) {
        if (!(value instanceof List)) fail(path, "expected a list of slot numbers");
        List<Integer> result = new ArrayList<>();
        for (Object slot : (List<?>) value) result.add(integer(slot, path));
        return result;
    }

    private static void reserve(Layout layout, int slot, String id) {
        // Bounds come from rows * 9, so a 3-row menu accepts slots 0 through 26.
        if (slot < 0 || slot >= layout.size) fail(id, "slot " + slot + " outside the selected chest size");
        if (!layout.reserved.add(slot)) fail(id, "slot " + slot + " is used more than once");
    }

    private static Material material(String value, String path) {
        Material result = Product.material(value);
        // AIR is rejected, as are aliases that match no material.
        if (result == null || result == Material.AIR) fail(path, "unknown material; use legacy fallback aliases if needed");
        return result;
    }

    private static void fail(String id, String message) {
        throw new IllegalArgumentException("menus.yml " + id + ": " + message);
    }

    /**
     * source must be laid out in default slots, and actions, keyed by source slot, is rewritten in
     * place to target slots. Items and actions on unmapped sources are dropped. page is
     * zero-based, and {page} shows page + 1 only in a configured title.
     */
    Inventory apply(String id, Inventory source, InventoryHolder holder, Map<Integer, String> actions, int page, String defaultTitle, String defaultBackground) {
        Layout layout = get(id);
        String title = layout.title.isEmpty() ? defaultTitle : layout.title.replace("{page}", String.valueOf(page + 1));
        Inventory target = Bukkit.createInventory(holder, layout.size, ShopMenus.menuTitle(title));
        Map<Integer, String> moved = new HashMap<>();
        for (Map.Entry<Integer, Integer> slot : layout.positions.entrySet()) {
            ItemStack item = source.getItem(slot.getKey());
            if (item != null) target.setItem(slot.getValue(), item);
            String action = actions.get(slot.getKey());
            if (action != null) moved.put(slot.getValue(), action);
        }
        // The map is cleared and refilled rather than replaced, so the caller's own map now holds
        // the target keys.
        actions.clear();
        actions.putAll(moved);
        String filler = layout.background == null ? defaultBackground : layout.background;
        Material background = Product.material(filler == null ? "" : filler);
        // Filler goes only into slots still empty after mapped items are placed.
        if (background != null && background != Material.AIR) for (int slot = 0; slot < target.getSize(); slot++) if (target.getItem(slot) == null) target.setItem(slot, ShopMenus.icon(background, " "));
        // Decorations are drawn last; reserve has already kept them off every mapped slot.
        for (Decoration deco : layout.decorations) for (int slot : deco.slots) target.setItem(slot, ShopMenus.icon(deco.material, deco.name, deco.lore));
        return target;
    }
}
