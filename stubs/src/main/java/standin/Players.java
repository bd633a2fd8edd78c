// Stand-in for the server's player list: online players, declared permissions, signs, and the player console lines.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import java.io.File;
import java.util.*;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.block.Sign;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps the online sessions and the declared permission defaults, and registers console lines that
 * act for a player by firing the Bukkit events a client would cause (join, quit, commands, chat,
 * tab completion, menu clicks, signs) and then printing the outcome.
 */
public final class Players {
    // A permission from plugin.yml: its default ("true", "false", "op", "not op") and child nodes.
    record Perm(String def, Map<String, Boolean> children) {
        boolean value(boolean op) { return switch (def) { case "true" -> true; case "false" -> false; case "not op", "!op", "notop" -> !op; default -> op; }; }
    }
    static final Map<String, Perm> PERMS = new LinkedHashMap<>();
    static final World WORLD = () -> "world";
    private static final Map<UUID, StandinPlayer> ONLINE = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, String[]> SIGNS = new HashMap<>(); // "x y z" -> the four lines of a placed sign
    private Players() {}

    public static void declare(String node, String def, Map<String, Boolean> children) {
        Map<String, Boolean> kids = new LinkedHashMap<>();
        if (children != null) children.forEach((k, v) -> kids.put(k.toLowerCase(Locale.ROOT), v));
        PERMS.put(node.toLowerCase(Locale.ROOT), new Perm(def == null ? "op" : def.trim().toLowerCase(Locale.ROOT), kids));
        for (Player p : online()) ((StandinPlayer) p).recalculatePermissions();
    }
    public static Player exact(String name) {
        synchronized (ONLINE) { for (StandinPlayer p : ONLINE.values()) if (p.getName().equalsIgnoreCase(name)) return p; }
        return null;
    }
    public static Player byId(UUID id) { return ONLINE.get(id); }
    public static List<Player> online() { synchronized (ONLINE) { return new ArrayList<>(ONLINE.values()); } }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        return new StandinInventory(holder, size, title);
    }
    public static void saveAll() { for (Player p : online()) p.saveData(); }

    public static void init() {
        line("join", 1, "<name> [bedrock]", a -> {
            if (exact(a[0]) != null) throw new IllegalArgumentException(a[0] + " is already online");
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[0]).getBytes(UTF_8));
            StandinPlayer p = new StandinPlayer(a[0], id, new File(StandinServer.dir, "players/" + id + ".yml"));
            boolean bedrock = a.length > 1 && a[1].equalsIgnoreCase("bedrock");
            ONLINE.put(id, p); Forms.bedrock(id, bedrock); // before the event, so join handlers already see a Bedrock client
            info(p.getName() + " joined (" + id + (bedrock ? ", bedrock" : "") + ")");
            // A server broadcasts a join message to online players after this event; here nothing
            // is broadcast, and only the console line above is printed.
            call(new PlayerJoinEvent(p));
        });
        line("quit", 1, "<name>", a -> {
            StandinPlayer p = on(a[0]); call(new PlayerQuitEvent(p));
            p.closeInventory(); p.saveData(); ONLINE.remove(p.getUniqueId()); Forms.bedrock(p.getUniqueId(), false);
            info(p.getName() + " left");
        });
        line("as", 2, "<name> /<command>", a -> {
            StandinPlayer p = on(a[0]); String msg = join(a, 1);
            PlayerCommandPreprocessEvent e = call(new PlayerCommandPreprocessEvent(p, msg.startsWith("/") ? msg : "/" + msg));
            if (!e.isCancelled()) StandinServer.dispatch(p, e.getMessage().substring(1));
        });
        line("chat", 2, "<name> <text>", a -> {
            StandinPlayer p = on(a[0]);
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, join(a, 1), new LinkedHashSet<>(online()));
            // The console thread waits for the chat thread, so every handler finishes before the
            // message goes out; a server does not hold its main thread for this event.
            Thread t = new Thread(() -> call(e), "Async Chat Thread - " + p.getName()); t.start();
            try { t.join(); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
            // The event's format is not applied here; a server builds the line with getFormat(),
            // by default "<%1$s> %2$s", over the display name and message, while this prints
            // "name: message".
            if (!e.isCancelled()) for (Player r : e.getRecipients()) r.sendMessage(p.getName() + ": " + e.getMessage());
        });
        // `""` stands for an empty word (the console trims a trailing space); no words completes an empty first word.
        line("tab", 2, "<name> <command> [words...]", a -> {
            StandinPlayer p = on(a[0]); PluginCommand c = StandinServer.command(a[1]);
            if (c == null) throw new IllegalArgumentException("Unknown command " + a[1]);
            String[] args = a.length == 2 ? new String[]{""} : Arrays.stream(a, 2, a.length).map(w -> w.equals("\"\"") ? "" : w).toArray(String[]::new);
            info("tab: " + String.join(" ", c.tabComplete(p, a[1], args)));
        });
        line("view", 1, "<name>", a -> {
            StandinPlayer p = on(a[0]); InventoryView v = p.getOpenInventory();
            if (v == p.crafting) { info(p.getName() + " has no menu open"); return; }
            info(p.getName() + " views \"" + amp(v.getTitle()) + "\" (" + v.getTopInventory().getSize() + " slots)"); slots(v.getTopInventory());
        });
        line("click", 2, "<name> <slot> [left|right|shift_left|shift_right|middle]", a -> {
            StandinPlayer p = on(a[0]); ClickType t = ClickType.valueOf(a.length > 2 ? a[2].toUpperCase(Locale.ROOT) : "LEFT");
            InventoryClickEvent e = call(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, Integer.parseInt(a[1]), t,
                    t.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
            info("click " + (e.isCancelled() ? "cancelled" : "not cancelled")); // no item moves either way
        });
        line("inv", 1, "<name>", a -> { StandinPlayer p = on(a[0]); info(p.getName() + " inventory, held slot " + p.inventory.getHeldItemSlot() + ":"); slots(p.inventory); });
        line("give", 2, "<name> <material> [amount]", a -> give(Bukkit.getConsoleSender(), a));
        StandinServer.builtin("give", Players::give);
        line("hold", 2, "<name> <slot 0-8>", a -> { StandinPlayer p = on(a[0]); p.inventory.setHeldItemSlot(Integer.parseInt(a[1])); info(p.getName() + " holds slot " + a[1]); });
        line("op", 1, "<name>", a -> { StandinPlayer p = on(a[0]); p.setOp(true); info("Made " + p.getName() + " a server operator"); });
        line("deop", 1, "<name>", a -> { StandinPlayer p = on(a[0]); p.setOp(false); info("Made " + p.getName() + " no longer a server operator"); });
        line("perm", 3, "<name> <node> <true|false|unset>", a -> {
            StandinPlayer p = on(a[0]);
            if (!a[2].matches("(?i)true|false|unset")) throw new IllegalArgumentException("value must be true, false or unset");
            if (p.console == null) p.console = p.addAttachment(null);
            if (a[2].equalsIgnoreCase("unset")) p.console.unsetPermission(a[1]); else p.console.setPermission(a[1], Boolean.parseBoolean(a[2]));
            info(p.getName() + " " + a[1] + " = " + p.hasPermission(a[1]));
        });
        line("gamemode", 2, "<name> <survival|creative>", a -> { StandinPlayer p = on(a[0]); p.setGameMode(GameMode.valueOf(a[1].toUpperCase(Locale.ROOT))); info(p.getName() + " game mode " + p.getGameMode()); });
        line("sign", 4, "<name> <x> <y> <z> <line0>|<line1>|...", a -> {
            StandinPlayer p = on(a[0]); String at = at(a);
            String[] given = (a.length > 4 ? join(a, 4) : "").split("\\|", -1), lines = new String[4];
            if (given.length > 4) throw new IllegalArgumentException("a sign has 4 lines");
            for (int i = 0; i < 4; i++) lines[i] = i < given.length ? given[i] : "";
            SignChangeEvent e = call(new SignChangeEvent(p, lines));
            if (e.isCancelled()) { info("sign at " + at + " cancelled"); return; }
            for (int i = 0; i < 4; i++) lines[i] = e.getLine(i);
            SIGNS.put(at, lines); info("sign at " + at + ": " + amp(String.join(" | ", lines)));
        });
        line("use", 4, "<name> <x> <y> <z>", a -> {
            StandinPlayer p = on(a[0]); String[] lines = SIGNS.get(at(a));
            if (lines == null) throw new IllegalArgumentException("no sign at " + at(a));
            Sign sign = i -> lines[i];
            PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, () -> sign));
            info("interaction " + (e.isCancelled() ? "cancelled" : "not cancelled"));
        });
    }

    // Vanilla `give`: adds plain stacks to storage slots 0-35 like Inventory.addItem.
    private static boolean give(CommandSender s, String[] a) {
        Player p = a.length < 2 ? null : exact(a[0]);
        if (p == null) { s.sendMessage(a.length < 2 ? "Usage: give <player> <item> [amount]" : "No player was found"); return false; }
        Material m; int n;
        try { m = Material.valueOf(a[1].toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")); n = a.length > 2 ? Integer.parseInt(a[2]) : 1; }
        catch (IllegalArgumentException e) { s.sendMessage("Unknown item or amount: " + String.join(" ", a)); return false; }
        if (m == Material.AIR || n < 1) { s.sendMessage("Cannot give " + n + " " + m); return false; }
        int left = ((StandinPlayer) p).inventory.add(new ItemStack(m), n);
        s.sendMessage("Gave " + (n - left) + " [" + m + "] to " + p.getName() + (left > 0 ? " (" + left + " did not fit)" : ""));
        return true;
    }

    private static void line(String word, int min, String usage, Consumer<String[]> handler) {
        Console.register(word, a -> {
            try { if (a.length < min) throw new IllegalArgumentException("usage: " + word + " " + usage); handler.accept(a); }
            catch (IllegalArgumentException | IllegalStateException e) { info(word + ": " + e.getMessage()); }
        });
    }
    private static StandinPlayer on(String name) {
        Player p = exact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return (StandinPlayer) p;
    }
    private static <E extends Event> E call(E e) { Bukkit.getPluginManager().callEvent(e); return e; }
    private static String join(String[] a, int from) { return String.join(" ", Arrays.asList(a).subList(from, a.length)); }
    private static String at(String[] a) { return Integer.parseInt(a[1]) + " " + Integer.parseInt(a[2]) + " " + Integer.parseInt(a[3]); }
    private static String amp(String s) { return s.replace('§', '&'); }
    private static void info(String s) { Console.print("* " + s); }
    private static void slots(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i); if (s == null) continue;
            StringBuilder b = new StringBuilder("  " + i + ": " + s.getType() + " x" + s.getAmount());
            ItemMeta m = s.hasItemMeta() ? s.getItemMeta() : null;
            if (m != null && m.hasDisplayName()) b.append(" \"").append(m.getDisplayName()).append('"');
            if (m != null && m.hasLore()) for (String l : m.getLore()) b.append(" | ").append(l);
            Console.print(amp(b.toString()));
        }
    }
}
