// Stand-in for CraftBukkit's player: one online session with inventory, open view, op, game mode and permissions.
package standin;

import java.io.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Holds one online session: inventory, open view, op, game mode and permissions, with state loaded
 * from and saved to a YAML file.
 */
public final class StandinPlayer implements Player {
    private final String name; private final UUID id; private final File file;
    final StandinInventory.Storage inventory = new StandinInventory.Storage(this);
    // With no menu open the view shows the 2x2 crafting grid, held by the player itself.
    final InventoryView crafting = new InventoryView(this, new StandinInventory(this, 5, "Crafting"), "Crafting");
    private volatile InventoryView view = crafting;
    private volatile boolean op; private volatile GameMode mode = GameMode.SURVIVAL;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private volatile Map<String, Boolean> permissions = Map.of();
    PermissionAttachment console; // the attachment the console `perm` line edits

    StandinPlayer(String name, UUID id, File file) {
        this.name = name; this.id = id; this.file = file;
        if (file.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            op = y.getBoolean("op"); mode = GameMode.valueOf(y.getString("gamemode", "SURVIVAL")); inventory.setHeldItemSlot(y.getInt("held"));
            for (int i = 0; i < 36; i++) inventory.setItem(i, y.getItemStack("inventory." + i));
        }
        recalculatePermissions();
    }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return Players.byId(id) == this; }
    @Override public World getWorld() { return Players.WORLD; }
    @Override public void sendMessage(String message) { Console.print("[" + name + "] " + String.valueOf(message).replace('§', '&')); }
    @Override public boolean equals(Object o) { return o instanceof Player && ((Player) o).getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
    @Override public GameMode getGameMode() { return mode; }
    /**
     * Unlike a server, no PlayerGameModeChangeEvent fires, so the change cannot be cancelled.
     */
    @Override public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemInHand() { ItemStack i = inventory.getItem(inventory.getHeldItemSlot()); return i == null ? new ItemStack(Material.AIR) : i; }
    @Override public InventoryView getOpenInventory() { return view; }
    /**
     * A server fires InventoryOpenEvent and InventoryCloseEvent around this and the next method;
     * here neither event fires.
     */
    @Override public InventoryView openInventory(Inventory top) { return view = new InventoryView(this, top, top instanceof StandinInventory s ? s.title : "Chest"); }
    @Override public void closeInventory() { view = crafting; }
    @Override public void updateInventory() {} // there is no client to resend the slots to
    @Override public void saveData() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", name); y.set("op", op); y.set("gamemode", mode.name()); y.set("held", inventory.getHeldItemSlot());
        for (int i = 0; i < 36; i++) if (inventory.getItem(i) != null) y.set("inventory." + i, inventory.getItem(i));
        try { file.getParentFile().mkdirs(); y.save(file); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // Permissions: explicit attachment values win, then declared defaults, then op (PermissibleBase rules).
    @Override public void setOp(boolean value) { op = value; recalculatePermissions(); }
    @Override public boolean hasPermission(String node) {
        node = node.toLowerCase(Locale.ROOT); Boolean set = permissions.get(node);
        if (set != null) return set;
        Players.Perm p = Players.PERMS.get(node);
        return p != null ? p.value(op) : op;
    }
    /**
     * A server throws for a null or disabled plug-in; this accepts both.
     */
    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, this::recalculatePermissions); attachments.add(a); recalculatePermissions(); return a;
    }
    @Override public void removeAttachment(PermissionAttachment a) {
        if (!attachments.remove(a)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
        recalculatePermissions();
    }
    void recalculatePermissions() {
        Map<String, Boolean> m = new HashMap<>();
        Players.PERMS.forEach((node, p) -> { if (p.value(op)) { m.put(node, true); children(m, p.children(), false); } });
        for (PermissionAttachment a : attachments)
            a.getPermissions().forEach((node, v) -> { m.put(node, v); Players.Perm p = Players.PERMS.get(node); if (p != null) children(m, p.children(), !v); });
        permissions = m;
    }
    // A child entry's value is flipped when its parent was set to false.
    private static void children(Map<String, Boolean> m, Map<String, Boolean> kids, boolean invert) {
        kids.forEach((node, v) -> { boolean val = v ^ invert; m.put(node, val); Players.Perm p = Players.PERMS.get(node); if (p != null) children(m, p.children(), !val); });
    }
}
