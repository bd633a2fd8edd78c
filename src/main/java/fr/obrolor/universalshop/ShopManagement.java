/*
 * Applies the shop's management settings to trading, browsing and administration. A
 * ManagementPolicy built from the plugin config answers the module switches, numeric settings,
 * trade directions, discounts and opening state. This class adds sale protection, low-stock
 * alerts, personal favorites, recent lists and sort order, and the admin actions on top of it.
 * Player and product state changes work on plugin.store.copy() and are then saved through the
 * store. Config changes rebuild a policy from a copy of the config and replace the live policy
 * only after the new file has been written. Low-stock warning times are kept in memory only.
 */
package fr.obrolor.universalshop;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ShopManagement {
    private final UniversalShop plugin;
    /**
     * Package-private and not final because admin swaps in a new policy after a config change.
     */
    ManagementPolicy policy;
    /**
     * Product id mapped to the time, in milliseconds, of the last low-stock warning; cleared by
     * restock and reset-demand.
     */
    private final Map<String, Long> alerts = new HashMap<>();

    ShopManagement(UniversalShop plugin) throws Exception {
        this.plugin = plugin;
        policy = new ManagementPolicy(plugin.getConfig());
    }

    boolean enabled(String module) {
        return policy.enabled(module);
    }

    /**
     * The policy's direction check, called with false, must pass first. When the sale-protection
     * module is off, nothing else applies. Otherwise the item is refused if its material is
     * listed, or if a flag that defaults to true is set and the item has a display name, lore,
     * enchantments, or damage on a type that has durability. For example, an iron sword with
     * durability 5 is refused unless the damaged flag is set to false.
     */
    boolean sellable(Product product) {
        if (!policy.direction(product.id, product.category, false)) {
            return false;
        }
        if (!enabled("sale-protection")) {
            return true;
        }
        ItemStack item = product.item;
        if (policy.config.getStringList("management.sale-protection.materials").contains(item.getType().name())) {
            return false;
        }
        return !(policy.config.getBoolean("management.sale-protection.named", true) && item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            && !(policy.config.getBoolean("management.sale-protection.lore", true) && item.hasItemMeta() && item.getItemMeta().hasLore())
            && !(policy.config.getBoolean("management.sale-protection.enchanted", true) && !item.getEnchantments().isEmpty())
            && !(policy.config.getBoolean("management.sale-protection.damaged", true)
                && item.getType().getMaxDurability() > 0 && item.getDurability() > 0);
    }

    void record(YamlConfiguration state, Player player, Product product, int quantity, long total, boolean buy) {
        // Protection is enforced here too, so a sale is never recorded for a protected item even
        // when the caller skipped sellable; buys are not checked.
        if (!buy && !sellable(product)) {
            throw new IllegalArgumentException("This item is protected from shop sales.");
        }
        policy.record(state, player.getUniqueId(), product.id, product.category, quantity, total, buy, Instant.now());
    }

    double discount(Player player, Product product) {
        // Reads the live store state and passes the player's hasPermission as the permission test,
        // evaluated at the current instant.
        return policy.discount(
            plugin.store.state(), player.getUniqueId(), product.id, product.category,
            player::hasPermission, Instant.now());
    }

    /**
     * Only products with a stock limit of at least 1 are tracked, with product.stock as the full
     * amount. A warning fires when current stock times 100 is at most the limit times the
     * threshold percent. With a limit of 50 and 20 percent, stock 10 gives 1000 against 1000 and
     * warns, while stock 11 gives 1100, clears the entry, and lets the next dip warn at once.
     */
    void afterTrade(Product product) {
        if (!enabled("stock-alerts") || product.stock < 1) {
            return;
        }
        long stock = plugin.service.stock(product);
        if (stock * 100L > product.stock * policy.number("stock-alerts.threshold-percent", 20L, 0L, 100L)) {
            alerts.remove(product.id);
            return;
        }
        long now = System.currentTimeMillis();
        // With no earlier entry, last is 0, so the first dip always warns; later warnings wait out
        // the cooldown, configured in seconds and converted to milliseconds.
        long last = alerts.containsKey(product.id) ? alerts.get(product.id) : 0L;
        long cooldown = policy.number("stock-alerts.cooldown-seconds", 300L, 1L, 86_400L) * 1000L;
        if (now - last >= cooldown) {
            alerts.put(product.id, now);
            plugin.getLogger().warning("Low shop stock: " + product.id + " = " + stock + " / " + product.stock);
        }
    }

    private void require(String module) {
        if (!enabled(module)) {
            throw new IllegalArgumentException("The " + module + " module is disabled.");
        }
    }

    List<Product> catalog(Player player, String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        boolean favorites = needle.equals("@favorites");
        boolean recent = needle.equals("@recent");
        if (favorites || recent) {
            require("personal");
            plugin.requireAction(player, favorites ? "favorites" : "recent");
        }
        String path = "management.personal." + player.getUniqueId();
        List<String> ids = plugin.store.state().getStringList(path + (favorites ? ".favorites" : ".recent"));
        List<Product> output = new ArrayList<Product>();
        Set<String> deals = plugin.service.deals();
        for (Product product : plugin.products.values()) {
            if (!plugin.service.visible(player, product)) {
                continue;
            }
            if (favorites || recent) {
                if (ids.contains(product.id)) {
                    output.add(product);
                }
                continue;
            }
            if (needle.isEmpty() || (needle.equals("deals")
                ? deals.contains(product.id)
                : (product.name + " " + product.id + " " + product.category).toLowerCase(Locale.ROOT).contains(needle))) {
                output.add(product);
            }
        }
        // Recent products keep the order of the stored list. Other results follow the player's
        // saved sort only while the personal module is on, and "catalog" keeps the products map
        // order. The price sort maps a negative buy price to Long.MAX_VALUE so products that
        // cannot be bought come last.
        if (recent) {
            Collections.sort(output, Comparator.comparingInt(p -> ids.indexOf(p.id)));
        } else if (enabled("personal")) {
            String sort = plugin.store.state().getString(path + ".sort", "catalog");
            if (sort.equals("name")) {
                Collections.sort(output, Comparator.comparing(p -> p.name.toLowerCase(Locale.ROOT)));
            }
            if (sort.equals("price")) {
                Collections.sort(output, Comparator.comparingLong(p -> p.buy < 0 ? Long.MAX_VALUE : p.buy));
            }
        }
        return output;
    }

    /**
     * args[0] must be present. "stats" needs only analytics, "favorites" and "recent" open the
     * matching menu view, and the other commands need exactly two arguments: "favorite" toggles a
     * product and anything else is taken as a sort change.
     */
    void personal(Player player, String[] args) throws Exception {
        plugin.service.allowed(player);
        String command = args[0].toLowerCase(Locale.ROOT);
        plugin.requireAction(player, command);
        if (command.equals("stats")) {
            require("analytics");
            stats(player, "management.stats.players." + player.getUniqueId(), "Your shop activity");
            return;
        }
        require("personal");
        if (command.equals("favorites") || command.equals("recent")) {
            plugin.menus.browse(player, "@" + command, 0);
            return;
        }
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: /shop favorite <product> or /shop sort <catalog|name|price>");
        }
        YamlConfiguration next = plugin.store.copy();
        String path = "management.personal." + player.getUniqueId();
        if (command.equals("favorite")) {
            Product product = plugin.product(args[1]);
            if (!plugin.service.visible(player, product)) {
                throw new IllegalArgumentException("This product is unavailable.");
            }
            List<String> ids = new ArrayList<String>(next.getStringList(path + ".favorites"));
            // Ids of products no longer in the catalog are dropped before the size check, so stale
            // entries never use up space in the list.
            ids.retainAll(plugin.products.keySet());
            // The command works as a toggle: a present id is removed, and a missing one is added
            // only below the cap, so with a cap of 24 and 24 entries, removing still works but
            // adding throws.
            if (!ids.remove(product.id)) {
                if (ids.size() >= policy.number("personal.max-favorites", 24L, 1L, 100L)) {
                    throw new IllegalArgumentException("Your favorites list is full.");
                }
                ids.add(product.id);
            }
            next.set(path + ".favorites", ids);
            plugin.store.save(next, "FAVORITES " + player.getUniqueId());
            plugin.tell(player, "&aFavorites updated: " + ids);
        } else {
            String sort = args[1].toLowerCase(Locale.ROOT);
            if (!Arrays.asList("catalog", "name", "price").contains(sort)) {
                throw new IllegalArgumentException("Sort must be catalog, name or price.");
            }
            next.set(path + ".sort", sort);
            plugin.store.save(next, "SORT " + player.getUniqueId());
            plugin.menus.browse(player, "", 0);
        }
    }

    /**
     * Keys that were never recorded read as 0 through getLong, so a player with no activity sees
     * all zeros.
     */
    private void stats(CommandSender sender, String path, String title) {
        YamlConfiguration state = plugin.store.state();
        plugin.tell(sender, "&6" + title + " &7| Lines: " + state.getLong(path + ".trades")
            + " | Bought: " + state.getLong(path + ".bought")
            + " | Sold: " + state.getLong(path + ".sold")
            + " | Spent: " + plugin.money(state.getLong(path + ".spent"))
            + " | Earned: " + plugin.money(state.getLong(path + ".earned")));
    }

    void admin(CommandSender sender, String[] args) throws Exception {
        // The action is the third argument and defaults to status. status, stats, report, stock,
        // restock and reset-demand all return before the config branch further down.
        String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "status";
        if (action.equals("status")) {
            plugin.tell(sender, "&6Server shop: " + (policy.open(Instant.now()) ? "OPEN" : "CLOSED"));
            for (String module : ManagementPolicy.MODULES) {
                plugin.tell(sender, "&e" + module + ": " + (enabled(module) ? "ON" : "OFF"));
            }
            plugin.tell(sender, "&7/shop admin manage <enable|disable> <module>");
            plugin.tell(sender, "&7Actions: open, close, pause, resume, category-pause, category-resume, stock, restock, reset-demand, stats, report");
            return;
        }
        if (action.equals("stats")) {
            require("analytics");
            if (args.length == 4) {
                Product product = plugin.product(args[3]);
                stats(sender, "management.stats.products." + product.id, product.name);
                return;
            }
            ConfigurationSection all = plugin.store.state().getConfigurationSection("management.stats.products");
            if (all == null) {
                plugin.tell(sender, "&eNo recorded shop activity.");
                return;
            }
            List<String> ids = new ArrayList<String>(all.getKeys(false));
            // Products are ordered by spent, highest first, and at most ten are shown.
            Collections.sort(ids, (a, b) -> Long.compare(all.getLong(b + ".spent"), all.getLong(a + ".spent")));
            for (String id : ids.subList(0, Math.min(10, ids.size()))) {
                stats(sender, "management.stats.products." + id, id);
            }
            return;
        }
        if (action.equals("report")) {
            require("analytics");
            StringBuilder csv = new StringBuilder("product,buy_units,sell_units,charged_cents,paid_cents,trade_lines\n");
            ConfigurationSection all = plugin.store.state().getConfigurationSection("management.stats.products");
            if (all != null) {
                for (String id : new TreeSet<>(all.getKeys(false))) {
                    ManagementPolicy.id(id);
                    csv.append(id);
                    for (String key : Arrays.asList("bought", "sold", "spent", "earned", "trades")) {
                        csv.append(',').append(all.getLong(id + "." + key));
                    }
                    csv.append('\n');
                }
            }
            // The millisecond time plus eight characters of a random UUID keeps two exports made
            // in the same millisecond from sharing a file name.
            Path output = plugin.getDataFolder().toPath()
                .resolve("exports/sales-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".csv");
            AtomicFiles.write(output, csv.toString());
            plugin.tell(sender, "&aExported " + output.getFileName());
            return;
        }
        if (action.equals("stock")) {
            List<Product> limited = new ArrayList<Product>();
            for (Product product : plugin.products.values()) {
                // A negative product.stock means no limit, so only products with 0 or more are
                // listed, lowest current stock first, up to 20 of them.
                if (product.stock >= 0) {
                    limited.add(product);
                }
            }
            Collections.sort(limited, Comparator.comparingLong(p -> plugin.service.stock(p)));
            if (limited.isEmpty()) {
                plugin.tell(sender, "&eAll products have unlimited stock.");
            }
            for (Product product : limited.subList(0, Math.min(20, limited.size()))) {
                plugin.tell(sender, "&e" + product.id + ": " + plugin.service.stock(product) + " / " + product.stock);
            }
            return;
        }
        if (action.equals("restock") || action.equals("reset-demand")) {
            if (args.length != 4) {
                throw new IllegalArgumentException("Usage: /shop admin manage " + action + " <product|all>");
            }
            // "all" targets every product in any case; otherwise plugin.product resolves the
            // single id.
            Collection<Product> targets = args[3].equalsIgnoreCase("all")
                ? plugin.products.values() : Collections.singleton(plugin.product(args[3]));
            YamlConfiguration next = plugin.store.copy();
            for (Product product : targets) {
                String path = "products." + product.id;
                // reset-demand zeroes demand for every target, while restock refills only limited
                // products to their full amount. Restock also stores the current period index, the
                // time divided by the period length: with restockHours 6 the period is 21,600,000
                // ms.
                if (action.equals("reset-demand")) {
                    next.set(path + ".demand", 0);
                } else if (product.stock >= 0) {
                    next.set(path + ".stock", product.stock);
                    if (product.restockHours > 0) {
                        next.set(path + ".restock", System.currentTimeMillis() / (product.restockHours * 3_600_000L));
                    }
                }
            }
            plugin.store.save(next, "ADMIN " + action + " " + args[3]);
            // Refilled stock invalidates the old warning times, so alerts restart from scratch.
            alerts.clear();
            plugin.invalidateViews();
            plugin.tell(sender, "&a" + action + " completed.");
            return;
        }
        YamlConfiguration next = new YamlConfiguration();
        // The live config is copied through SafeYaml text into a fresh YamlConfiguration, so edits
        // and checks never touch the live config until they succeed; the defaults are attached
        // again so the new policy still sees default values.
        next.loadFromString(SafeYaml.write(plugin.getConfig()));
        if (plugin.getConfig().getDefaults() != null) {
            next.setDefaults(plugin.getConfig().getDefaults());
        }
        if (action.equals("enable") || action.equals("disable")) {
            if (args.length != 4 || !ManagementPolicy.MODULES.contains(args[3])) {
                throw new IllegalArgumentException("Choose a module: " + ManagementPolicy.MODULES);
            }
            next.set("management." + args[3] + ".enabled", action.equals("enable"));
        } else if (action.equals("open") || action.equals("close")) {
            // Opening or closing also forces the access module on, since maintenance is set under
            // it; close sets maintenance to true.
            next.set("management.access.enabled", true);
            next.set("management.access.maintenance", action.equals("close"));
        } else if (action.equals("pause") || action.equals("resume")) {
            if (args.length != 4) {
                throw new IllegalArgumentException("Specify a product ID.");
            }
            Product product = plugin.product(args[3]);
            next.set("management.product-rules.enabled", true);
            next.set("management.product-rules.entries." + product.id + ".paused", action.equals("pause"));
        } else if (action.equals("category-pause") || action.equals("category-resume")) {
            if (args.length < 4) {
                throw new IllegalArgumentException("Specify a category name.");
            }
            // The remaining arguments are joined so a category name may hold spaces, and it must
            // match some product's category ignoring case.
            String category = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
            boolean exists = false;
            for (Product product : plugin.products.values()) {
                exists |= product.category.equalsIgnoreCase(category);
            }
            if (!exists) {
                throw new IllegalArgumentException("Unknown category.");
            }
            List<String> paused = new ArrayList<String>(next.getStringList("management.product-rules.paused-categories"));
            // Matching entries are removed ignoring case so the list never holds duplicates; a
            // pause then adds the name again with the casing typed.
            paused.removeIf(item -> item.equalsIgnoreCase(category));
            if (action.equals("category-pause")) {
                paused.add(category);
            }
            next.set("management.product-rules.enabled", true);
            next.set("management.product-rules.paused-categories", paused);
        } else {
            throw new IllegalArgumentException("Unknown management action. Use /shop admin manage.");
        }
        // The candidate policy is built before anything is written; if building it throws, the
        // file, the live config and the live policy all stay as they were.
        ManagementPolicy candidate = new ManagementPolicy(next);
        // The file is written first, then the live config is reloaded from the same SafeYaml text,
        // and only then is the policy swapped, so the three stay in step.
        AtomicFiles.write(plugin.getDataFolder().toPath().resolve("config.yml"), SafeYaml.write(next));
        plugin.getConfig().loadFromString(SafeYaml.write(next));
        policy = candidate;
        plugin.invalidateViews();
        plugin.tell(sender, "&aManagement settings saved. Server shop: " + (policy.open(Instant.now()) ? "OPEN" : "CLOSED"));
    }
}
