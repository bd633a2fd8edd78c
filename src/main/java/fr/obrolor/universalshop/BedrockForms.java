/*
 * Presents the shop's menus to Bedrock players as Geyser Cumulus forms, reaching Floodgate or
 * Geyser only through reflection so that the plugin still loads when neither is installed. Each
 * menu method first checks that a form can be shown, then builds two parallel lists of button
 * labels and Action callbacks and hands them to send, which builds and sends a SimpleForm through
 * show. A response may arrive off the server thread, so it is rescheduled onto that thread and
 * runs the chosen action only if the player's one-use session ticket is still valid. When forms
 * cannot be used, the methods return false, and a throttled log line reports that inventory menus
 * are used instead.
 */
package fr.obrolor.universalshop;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds one form session tracker and a warning timestamp; every form built here shares both.
 */
final class BedrockForms {
    /**
     * Issues one ticket per form sent to a player; a response only acts if consume accepts the
     * ticket that was issued when the form was sent.
     */
    final FormSessions sessions = new FormSessions();
    private final UniversalShop plugin;
    /**
     * Time in milliseconds of the last logged warning, shared across all players; starting at 0
     * means the first failure is always logged.
     */
    private long lastWarning;

    BedrockForms(UniversalShop plugin) { this.plugin = plugin; }

    /**
     * Returns the API class and its instance for the first bridge that reports this player as
     * Bedrock, or null if bedrock.enabled is false, neither API is present, or the player is Java.
     */
    private Object[] bridge(Player player) {
        if (!plugin.getConfig().getBoolean("bedrock.enabled", true)) return null;
        // Try Floodgate first, then the Geyser API.
        for (String[] spec : new String[][]{{"org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer"},
                {"org.geysermc.geyser.api.GeyserApi", "api", "isBedrockPlayer"}}) {
            // A missing class is expected when that bridge is not installed, so it is skipped
            // silently; any other reflective or linkage failure is logged and the next bridge is
            // tried.
            try {
                Class<?> type = Class.forName(spec[0]);
                Object api = type.getMethod(spec[1]).invoke(null);
                // Boolean.TRUE.equals treats a null or false result from the reflective call as
                // not Bedrock.
                if (api != null && Boolean.TRUE.equals(type.getMethod(spec[2], UUID.class).invoke(api, player.getUniqueId())))
                    return new Object[]{type, api};
            } catch (ClassNotFoundException ignored) {} catch (ReflectiveOperationException | LinkageError error) { warn(error); }
        }
        return null;
    }
    /**
     * Runs the full reflective lookup on every call; show repeats it to obtain the API object it
     * sends through.
     */
    boolean available(Player player) { return bridge(player) != null; }
    private void warn(Throwable error) {
        // Logs at most once per 60 000 ms: after a warning at time T, further failures before T +
        // 60 000 are dropped.
        if (System.currentTimeMillis() - lastWarning > 60000) { lastWarning = System.currentTimeMillis(); plugin.getLogger().warning("Bedrock forms unavailable; using inventory menus: " + error); }
    }

    /**
     * Button i of the form runs actions.get(i), so labels and actions must stay the same length
     * and in the same order; reflective failures propagate to send.
     */
    private boolean show(Player player, String title, String body, List<String> labels,
                         List<Action> actions) throws Exception {
        Object[] bridge = bridge(player);
        if (bridge == null) return false;
        // Each lookup throws ClassNotFoundException if Cumulus is absent, which send turns into a
        // false return.
        Class<?> simpleType = Class.forName("org.geysermc.cumulus.form.SimpleForm");
        Class<?> builderType = Class.forName("org.geysermc.cumulus.form.SimpleForm$Builder");
        Class<?> formBuilderType = Class.forName("org.geysermc.cumulus.form.util.FormBuilder");
        Class<?> formType = Class.forName("org.geysermc.cumulus.form.Form");
        Class<?> responseType = Class.forName("org.geysermc.cumulus.response.SimpleFormResponse");
        Object builder = simpleType.getMethod("builder").invoke(null);
        // The title setter sits on the generic FormBuilder, while content and buttons sit on
        // SimpleForm$Builder, which is why two builder types are resolved.
        formBuilderType.getMethod("title", String.class).invoke(builder, plain(title));
        builderType.getMethod("content", String.class).invoke(builder, plain(body));
        // Buttons are added in label order, so clickedButtonId matches the index into actions.
        for (String label : labels) builderType.getMethod("button", String.class).invoke(builder, plain(label));
        UUID id = player.getUniqueId();
        // A fresh ticket is opened before the form is sent; the handlers below capture it so a
        // late answer to an older form cannot claim a newer session.
        UUID ticket = sessions.open(id);
        // The answer must be handled within two minutes of building the form.
        long expires = System.currentTimeMillis() + 120_000L;
        Consumer<Object> valid = response -> {
            try {
                // The clicked index is read in the callback itself, before any rescheduling.
                int button = (int) responseType.getMethod("clickedButtonId").invoke(response);
                // Re-enter the server thread before claiming the one-use ticket.
                if (!plugin.isEnabled()) return;
                Bukkit.getScheduler().runTask(plugin, () -> {
                // Four conditions must hold: the ticket is accepted and unexpired, the player is
                // still online, and the index is within range; with three actions, an index of 3
                // is ignored.
                if (sessions.consume(id, ticket, expires, System.currentTimeMillis()) && player.isOnline() && button >= 0 && button < actions.size()) {
                    // Exceptions from an action go to plugin.failure for the player instead of
                    // escaping into the scheduler task.
                    try { actions.get(button).run(); } catch (Exception error) { plugin.failure(player, error); }
                }});
            } catch (ReflectiveOperationException error) { warn(error); }
        };
        formBuilderType.getMethod("validResultHandler", Consumer.class).invoke(builder, valid);
        // A closed or invalid form calls consume with expiry 0 and time 1, an expiry already in
        // the past, and ignores the result, so no action runs on this path.
        Runnable invalid = () -> { if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> sessions.consume(id, ticket, 0L, 1L)); };
        formBuilderType.getMethod("closedOrInvalidResultHandler", Runnable.class).invoke(builder, invalid);
        Object form = formBuilderType.getMethod("build").invoke(builder);
        // Any open inventory is closed so that the form is not shown over a chest menu.
        player.closeInventory();
        // sendForm(UUID, Form) is looked up on whichever API class bridge returned; only an
        // explicit true counts as sent.
        boolean sent = Boolean.TRUE.equals(((Class<?>) bridge[0]).getMethod("sendForm", UUID.class, formType).invoke(bridge[1], id, form));
        // If sending failed, the session just opened is closed so its ticket does not stay
        // pending.
        if (!sent) sessions.close(id);
        return sent;
    }
    /**
     * Color codes are translated by UniversalShop.color and then stripped, since forms receive
     * plain text.
     */
    private static String plain(String text) { return ChatColor.stripColor(UniversalShop.color(text)); }

    /**
     * Shows a single-field text prompt and passes the validated answer to handler; returns true
     * once sent and false when forms are unavailable or reflection fails.
     */
    boolean input(Player player, String prompt, int maximumCharacters, PlayerInputs.InputHandler handler) {
        try {
            Object[] bridge = bridge(player); if (bridge == null) return false;
            Class<?> customType = Class.forName("org.geysermc.cumulus.form.CustomForm");
            Class<?> builderType = Class.forName("org.geysermc.cumulus.form.CustomForm$Builder");
            Class<?> formBuilderType = Class.forName("org.geysermc.cumulus.form.util.FormBuilder");
            Class<?> formType = Class.forName("org.geysermc.cumulus.form.Form");
            Class<?> responseType = Class.forName("org.geysermc.cumulus.response.CustomFormResponse");
            Object builder = customType.getMethod("builder").invoke(null);
            formBuilderType.getMethod("title", String.class).invoke(builder, "UniversalShop");
            // Adds one text input with the prompt as its label and empty placeholder and default
            // text.
            builderType.getMethod("input", String.class, String.class, String.class).invoke(builder, plain(prompt), "", "");
            UUID id = player.getUniqueId(); UUID ticket = sessions.open(id);
            long expires = System.currentTimeMillis() + 120_000L;
            Consumer<Object> valid = response -> {
                try {
                    // Index 0 is the only component in this form.
                    String value = (String) responseType.getMethod("asInput", int.class).invoke(response, 0);
                    if (!plugin.isEnabled()) return;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (sessions.consume(id, ticket, expires, System.currentTimeMillis()) && player.isOnline()) {
                            try {
                                // This check runs after the ticket has already been consumed, so a
                                // null answer or "cancel" (in any case, with surrounding spaces)
                                // ends the session without calling the handler.
                                if (value == null || value.trim().equalsIgnoreCase("cancel")) return;
                                // Validation failures and handler exceptions are both reported to
                                // the player through plugin.failure.
                                handler.accept(PlayerInputs.validate(value, maximumCharacters));
                            } catch (Exception error) { plugin.failure(player, error); }
                        }
                    });
                } catch (ReflectiveOperationException error) { warn(error); }
            };
            formBuilderType.getMethod("validResultHandler", Consumer.class).invoke(builder, valid);
            Runnable invalid = () -> { if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> sessions.consume(id, ticket, 0L, 1L)); };
            formBuilderType.getMethod("closedOrInvalidResultHandler", Runnable.class).invoke(builder, invalid);
            Object form = formBuilderType.getMethod("build").invoke(builder);
            player.closeInventory();
            boolean sent = Boolean.TRUE.equals(((Class<?>) bridge[0]).getMethod("sendForm", UUID.class, formType).invoke(bridge[1], id, form));
            if (!sent) sessions.close(id);
            return sent;
        } catch (ReflectiveOperationException | LinkageError error) {
            // Closes the session in case open ran before the failure.
            warn(error); sessions.close(player.getUniqueId()); return false;
        }
    }

    /**
     * There are three outcomes: true when the form was sent; false on reflective or linkage errors
     * so a caller can use another menu; and true after reporting any other exception, which treats
     * that failure as handled.
     */
    private boolean send(Player player, String title, String body, List<String> labels,
                         List<Action> actions) {
        try {
            return show(player, title, body, labels, actions);
        } catch (ReflectiveOperationException | LinkageError error) {
            warn(error); sessions.close(player.getUniqueId()); return false;
        } catch (Exception error) {
            plugin.failure(player, error); return true;
        }
    }

    /**
     * The label and its task are added together or not at all, which keeps the two lists aligned;
     * actions the player may not use get no button.
     */
    private void add(Player player, List<String> labels, List<Action> actions, String action, String label, Action task) {
        if (!plugin.actionEnabled(player, action)) return;
        labels.add(label); actions.add(task);
    }

    /**
     * The trailing values are placeholder and replacement pairs, as in "page", "2" filling {page}.
     */
    private String text(Player player, String key, String fallback, String... values) {
        return plugin.texts.format(player, key, fallback, values);
    }

    /**
     * Lists the category's catalog 12 products per page, followed by navigation and feature
     * buttons.
     */
    boolean browse(Player player, String category, int page) throws Exception {
        if (!available(player)) return false;
        List<Product> products = plugin.management.catalog(player, category);
        // This clamps the page to the range that exists: with 25 products the last index is
        // (25-1)/12 = 2, so page 5 becomes 2 and -1 becomes 0; for an empty list, -1/12 truncates
        // to 0.
        final int finalPage = Math.max(0, Math.min(page, Math.max(0, (products.size() - 1) / 12)));
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        // Page 2 of 25 products covers only index 24.
        for (int index = finalPage * 12; index < Math.min(products.size(), finalPage * 12 + 12); index++) {
            Product product = products.get(index);
            // Each action captures its own Product, which select later compares by identity
            // against the live catalog.
            labels.add(product.name + "\n" + product.category); actions.add(() -> select(player, product));
        }
        // Page buttons reopen through plugin.menus instead of calling this method directly.
        if (finalPage > 0) { labels.add(text(player, "menu.previous", "Previous page")); actions.add(() -> plugin.menus.browse(player, category, finalPage - 1)); }
        // The next button appears only if items remain: on page 1 of 25, (1+1)*12 = 24 < 25, so it
        // appears.
        if ((finalPage + 1) * 12 < products.size()) { labels.add(text(player, "menu.next", "Next page")); actions.add(() -> plugin.menus.browse(player, category, finalPage + 1)); }
        add(player, labels, actions, "category", text(player, "menu.categories", "Categories"), () -> plugin.menus.categories(player, 0));
        add(player, labels, actions, "deals", text(player, "menu.deals", "Featured deals"), () -> plugin.menus.browse(player, "deals", 0));
        add(player, labels, actions, "market", text(player, "menu.market", "Player market"), () -> plugin.menus.market(player, "", "newest", false, 0));
        add(player, labels, actions, "sellall", text(player, "menu.sellall", "Sell inventory"), () -> plugin.previewSellAll(player));
        add(player, labels, actions, "search", text(player, "menu.search", "Search"), () -> plugin.menus.search(player));
        // Favorites, recent trades and sorting appear only while the personal module is enabled.
        if (plugin.management.enabled("personal")) {
            add(player, labels, actions, "favorites", text(player, "menu.favorites", "Favorites"), () -> plugin.menus.browse(player, "@favorites", 0));
            add(player, labels, actions, "recent", text(player, "menu.recent", "Recently traded"), () -> plugin.menus.browse(player, "@recent", 0));
            add(player, labels, actions, "sort", text(player, "menu.sort", "Sort products"), () -> plugin.menus.sorting(player));
        }
        if (plugin.hasAdmin(player, "catalog")) add(player, labels, actions, "admin.editor", text(player, "menu.admin.editor", "Catalog editor"), () -> plugin.editor.open(player));
        // Close has an empty action: clicking it consumes the ticket and does nothing else.
        labels.add(text(player, "menu.close", "Close")); actions.add(() -> {});
        // The balance line and its newline are left out entirely when the balance action is
        // disabled.
        String balance = plugin.actionEnabled(player, "balance")
                ? text(player, "menu.balance", "Balance: {balance}", "balance", plugin.money(plugin.service.balance(player))) + "\n" : "";
        return send(player, text(player, "menu.browse.title", "UniversalShop | {page}", "page", String.valueOf(finalPage + 1)),
                balance + text(player, "bedrock.browse-help", "Choose a product. Buy and Sell are separate buttons."), labels, actions);
    }

    /**
     * An identity check (!=) rejects a Product object that a catalog reload has replaced since the
     * browse form was built; products the player cannot see are rejected too.
     */
    private void select(Player player, Product product) throws Exception {
        if (plugin.products.get(product.id) != product || !plugin.service.visible(player, product))
            throw new IllegalArgumentException("The catalog changed. Open the shop again.");
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        // A negative buy price means the product cannot be bought; the label shows the quote for
        // one unit.
        if (product.buy >= 0) add(player, labels, actions, "buy", text(player, "bedrock.product-buy", "Buy - {price}", "price", plugin.money(plugin.service.quote(player, product, 1, true))), () -> plugin.menus.confirm(player, product, 1, true));
        if (product.sell >= 0) add(player, labels, actions, "sell", text(player, "bedrock.product-sell", "Sell - {price}", "price", plugin.money(plugin.service.quote(player, product, 1, false))), () -> plugin.menus.confirm(player, product, 1, false));
        // After toggling the favorite, select reopens the same product so the player stays on it.
        if (plugin.management.enabled("personal")) add(player, labels, actions, "favorite", text(player, "bedrock.favorite", "Toggle favorite"), () -> { plugin.management.personal(player, new String[]{"favorite", product.id}); select(player, product); });
        labels.add(text(player, "menu.back", "Back")); actions.add(() -> plugin.menus.back(player));
        // The body shows stock followed by the buy limit and then the sell limit; the return value
        // of send is not used here.
        send(player, product.name, text(player, "menu.product.stock", "Stock: {stock}", "stock", plugin.menus.stockText(player, product)) + "\n" + plugin.menus.limitText(player, product, true) + "\n" + plugin.menus.limitText(player, product, false), labels, actions);
    }

    /**
     * Shows one on/off toggle per management module, shop commands, and the catalog editor, each
     * subject to its own admin permission.
     */
    boolean adminPanel(Player player) {
        if (!available(player)) return false;
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        for (String module : ManagementPolicy.MODULES) {
            boolean enabled = plugin.management.enabled(module);
            // The enabled state is captured when the form is built, so the button runs the
            // opposite of what was shown and then reopens the panel to show the new state.
            if (plugin.hasAdmin(player, "manage")) add(player, labels, actions, "admin.manage", module + ": " + (enabled ? "ON" : "OFF"), () -> { plugin.onCommand(player, plugin.getCommand("shop"), "shop", new String[]{"admin", "manage", enabled ? "disable" : "enable", module}); plugin.menus.adminPanel(player); });
        }
        for (String action : new String[]{"open", "close", "stock", "stats", "report"}) {
            // This maps each action to a permission: stock needs "stock", stats and report need
            // "history", and open and close need "manage".
            String permission = action.equals("stock") ? "stock" : action.equals("stats") || action.equals("report") ? "history" : "manage";
            // Each button also requires the admin.manage action through add, and afterwards the
            // panel reopens.
            if (plugin.hasAdmin(player, permission)) add(player, labels, actions, "admin.manage", text(player, "menu.admin." + action, "Shop: " + action), () -> { plugin.onCommand(player, plugin.getCommand("shop"), "shop", new String[]{"admin", "manage", action}); plugin.menus.adminPanel(player); });
        }
        if (plugin.hasAdmin(player, "catalog")) add(player, labels, actions, "admin.editor", text(player, "menu.admin.editor", "Catalog editor"), () -> plugin.editor.open(player));
        return send(player, text(player, "menu.admin.title", "UniversalShop | Management"), text(player, "bedrock.admin-help", "Enable only the modules you need. Stock, statistics and reports appear in chat."), labels, actions);
    }

    /**
     * Shows the order with a quote fixed for 30 seconds, quantity presets, and buy/sell switching.
     */
    boolean confirm(Player player, Product product, int quantity, boolean buying) throws Exception {
        if (!available(player)) return false;
        // The price is quoted once here and passed unchanged to trade when the player confirms.
        long price = plugin.service.quote(player, product, quantity, buying);
        long expires = System.currentTimeMillis() + 30_000L;
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        add(player, labels, actions, buying ? "buy" : "sell", text(player, buying ? "bedrock.confirm-buy" : "bedrock.confirm-sell", buying ? "Confirm purchase" : "Confirm sale"), () -> {
            // This is checked at click time: after 30 seconds or a catalog reload that replaced
            // the product, the trade is refused.
            if (System.currentTimeMillis() > expires || plugin.products.get(product.id) != product) throw new IllegalArgumentException("This quote expired. Open a fresh confirmation.");
            plugin.service.trade(player, product, quantity, buying, price); plugin.menus.back(player); });
        // Presets are offered only for products without commands, and any preset above
        // max-transaction-items (default 2304) is omitted; with a limit of 100, only 1, 16 and 64
        // appear.
        if (product.commands.isEmpty()) for (int amount : new int[]{1, 16, 64, 256}) if (amount <= plugin.getConfig().getInt("max-transaction-items", 2304)) {
            labels.add(text(player, "menu.quantity", "{quantity} items", "quantity", String.valueOf(amount))); actions.add(() -> plugin.menus.confirm(player, product, amount, buying));
        }
        if (product.commands.isEmpty()) {
            labels.add(text(player, "menu.custom-quantity", "Custom quantity")); actions.add(() -> plugin.menus.customQuantity(player, product, buying));
            // This maximum only fills the label; the click recomputes it because money, stock or
            // quotas may have changed in between.
            int maximum = plugin.service.maxQuantity(player, product, buying);
            labels.add(text(player, "menu.max-quantity", "Maximum: {quantity}", "quantity", String.valueOf(maximum))); actions.add(() -> {
                int exact = plugin.service.maxQuantity(player, product, buying);
                if (exact < 1) throw new IllegalArgumentException("No quantity can be traded with your current money, items, stock and quotas.");
                plugin.menus.confirm(player, product, exact, buying);
            });
        }
        // Switching is offered only when the opposite direction has a non-negative price.
        if ((buying ? product.sell : product.buy) >= 0) add(player, labels, actions, buying ? "sell" : "buy", text(player, buying ? "menu.switch-sell" : "menu.switch-buy", buying ? "Switch to Sell" : "Switch to Buy"), () -> plugin.menus.confirm(player, product, quantity, !buying));
        labels.add(text(player, "menu.cancel", "Cancel")); actions.add(() -> plugin.menus.back(player));
        return send(player, text(player, "menu.confirm-title", "UniversalShop | Confirm"), text(player, buying ? "bedrock.order-buy" : "bedrock.order-sell", buying ? "Buy {quantity} x {product}" : "Sell {quantity} x {product}", "quantity", String.valueOf(quantity), "product", product.name) + "\n" + text(player, "menu.total", "Total: {price}", "price", plugin.money(price)) + "\n" + plugin.menus.limitText(player, product, buying) + "\n" + text(player, "menu.quote-expiry", "Quote expires in 30 seconds."), labels, actions);
    }

    /**
     * The TreeSet gives sorted, duplicate-free category names taken from products the player can
     * see.
     */
    boolean categories(Player player, int page) throws Exception {
        if (!available(player)) return false;
        Set<String> names = new TreeSet<>();
        for (Product product : plugin.products.values()) if (plugin.service.visible(player, product)) names.add(product.category);
        List<String> all = new ArrayList<>(names); List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        final int finalPage = Math.max(0, Math.min(page, Math.max(0, (all.size() - 1) / 12)));
        // Categories are paged 12 at a time with the same clamping as browse.
        for (int index = finalPage * 12; index < Math.min(all.size(), finalPage * 12 + 12); index++) { String category = all.get(index); labels.add(category); actions.add(() -> plugin.menus.browse(player, category, 0)); }
        if (finalPage > 0) { labels.add(text(player, "menu.previous", "Previous page")); actions.add(() -> plugin.menus.categories(player, finalPage - 1)); }
        if ((finalPage + 1) * 12 < all.size()) { labels.add(text(player, "menu.next", "Next page")); actions.add(() -> plugin.menus.categories(player, finalPage + 1)); }
        // An empty category string opens browse over all products.
        labels.add(text(player, "menu.all", "All products")); actions.add(() -> plugin.menus.browse(player, "", 0));
        return send(player, text(player, "menu.categories-title", "UniversalShop | Categories"), text(player, "bedrock.categories-help", "Choose a category."), labels, actions);
    }

    /**
     * Confirms a sale of the previewed items; the items map is rendered into the body through its
     * toString.
     */
    boolean sellAll(Player player, Map<String, Integer> items, long total) {
        if (!available(player)) return false;
        // The catalog revision is captured so that any catalog change before confirming
        // invalidates the preview.
        long expires = System.currentTimeMillis() + 30_000L; long revision = plugin.catalogRevision();
        // Arrays.asList pairs index 0 (confirm) and index 1 (cancel) with the two labels.
        return send(player, text(player, "bedrock.sellall-title", "UniversalShop | Sell inventory"), items + "\n" + text(player, "menu.total", "Total: {price}", "price", plugin.money(total)), Arrays.asList(text(player, "bedrock.confirm-sell", "Confirm sale"), text(player, "menu.cancel", "Cancel")), Arrays.asList(() -> {
            if (System.currentTimeMillis() > expires || revision != plugin.catalogRevision()) throw new IllegalArgumentException("This preview expired. Preview again.");
            // The confirm action passes the previewed total to sellAll.
            plugin.service.sellAll(player, items, total); plugin.menus.back(player); }, () -> plugin.menus.back(player)));
    }

    /**
     * Four fixed buttons in this order: catalog order, name, buy price, back.
     */
    boolean sorting(Player player) {
        if (!available(player)) return false;
        List<String> labels = Arrays.asList(text(player, "menu.sort-catalog", "Catalog order"), text(player, "menu.sort-name", "Name"), text(player, "menu.sort-price", "Buy price"), text(player, "menu.back", "Back"));
        return send(player, text(player, "menu.sort-title", "UniversalShop | Sort"), "", labels, Arrays.asList(() -> plugin.menus.setSort(player, "catalog"), () -> plugin.menus.setSort(player, "name"), () -> plugin.menus.setSort(player, "price"), () -> plugin.menus.back(player)));
    }

    /**
     * The default view lists all listings, sorted by newest, with no search text.
     */
    boolean market(Player player, int page) throws Exception { return market(player, "", "newest", false, page); }
    boolean market(Player player, String query, String sort, boolean mine, int page) throws Exception {
        if (!available(player)) return false;
        // Listing fields are read from the market section of the stored state, using the keys
        // returned by marketEntries.
        ConfigurationSection market = plugin.store.state().getConfigurationSection("market");
        List<String> keys = plugin.service.marketEntries(player, query, sort, mine);
        final int finalPage = Math.max(0, Math.min(page, Math.max(0, (keys.size() - 1) / 12)));
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        for (int index = finalPage * 12; index < Math.min(keys.size(), finalPage * 12 + 12); index++) {
            String key = keys.get(index); ItemStack sample = market.getItemStack(key + ".item");
            // The item's display name is used if it has one, otherwise its material name.
            String name = sample.hasItemMeta() && sample.getItemMeta().hasDisplayName() ? sample.getItemMeta().getDisplayName() : sample.getType().name();
            // A listing whose expiry is at or before now is labeled Expired but still opens its
            // detail form.
            labels.add(name + " x" + market.getInt(key + ".quantity") + "\n" + plugin.money(market.getLong(key + ".price")) + " | " + market.getString(key + ".seller") + (market.getLong(key + ".expires") <= System.currentTimeMillis() ? " | " + text(player, "bedrock.expired", "Expired") : "")); actions.add(() -> listing(player, key));
        }
        if (finalPage > 0) { labels.add(text(player, "menu.previous", "Previous page")); actions.add(() -> plugin.menus.market(player, finalPage - 1)); }
        if ((finalPage + 1) * 12 < keys.size()) { labels.add(text(player, "menu.next", "Next page")); actions.add(() -> plugin.menus.market(player, finalPage + 1)); }
        // All of these buttons depend on the relevant market actions being enabled for the player.
        add(player, labels, actions, "market", text(player, "menu.market-mine", "My listings"), () -> plugin.menus.market(player, "", "newest", true, 0));
        // Expired items are requested with the @expired query, limited to the player's own
        // listings.
        add(player, labels, actions, "market", text(player, "menu.market-expired-button", "Expired items"), () -> plugin.menus.market(player, "@expired", "newest", true, 0));
        add(player, labels, actions, "market", text(player, "menu.search", "Search"), () -> plugin.menus.marketSearch(player));
        add(player, labels, actions, "market", text(player, "menu.market-sort", "Sort: {sort}", "sort", plugin.menus.sortName(player, sort)), () -> plugin.menus.marketSort(player));
        add(player, labels, actions, "market", text(player, "menu.market-all", "All active listings"), () -> plugin.menus.market(player, "", "newest", false, 0));
        add(player, labels, actions, "market.list", text(player, "menu.market-list", "List held item"), () -> plugin.menus.createListing(player));
        add(player, labels, actions, "market.claim", text(player, "menu.market-claim", "Recover items and earnings"), () -> plugin.menus.claim(player));
        add(player, labels, actions, "market.notices", text(player, "menu.market-notices", "Sale notifications: {count}", "count", String.valueOf(plugin.service.notificationCount(player))), () -> plugin.menus.notifications(player));
        // Server shop returns through menus.back instead of a fixed menu.
        labels.add(text(player, "menu.server-shop", "Server shop")); actions.add(() -> plugin.menus.back(player));
        return send(player, text(player, "menu.market-title", "UniversalShop | Player Market"), text(player, "bedrock.market-help", "Review listings or list your held item. Expired items remain safely stored.") + "\n" + text(player, "menu.market-credit", "Unclaimed earnings: {price}", "price", plugin.money(plugin.service.pendingMarketCredit(player))), labels, actions);
    }
    /**
     * Shows one listing's details and lets its owner reclaim it or another player buy it.
     */
    private void listing(Player player, String key) throws Exception {
        String path = "market." + key; YamlConfiguration market = plugin.store.state();
        // The listing is checked again because it may have been bought or removed since the list
        // form was shown.
        if (!market.contains(path)) throw new IllegalArgumentException("This listing is no longer available.");
        // Ownership is decided by comparing the player's UUID string with the stored owner.
        boolean mine = player.getUniqueId().toString().equals(market.getString(path + ".owner"));
        List<String> labels = new ArrayList<>(); List<Action> actions = new ArrayList<>();
        // An owner can reclaim at any time, but other players can buy only while the listing is
        // unexpired; otherwise only Cancel is shown.
        if (mine || market.getLong(path + ".expires") > System.currentTimeMillis()) add(player, labels, actions, mine ? "market.cancel" : "market.buy", text(player, mine ? "menu.market-reclaim" : "bedrock.confirm-buy", mine ? "Reclaim items" : "Confirm purchase"), () -> { plugin.service.marketTake(player, key, mine); plugin.tell(player, text(player, "menu.market-complete", "&aMarket transaction complete.")); plugin.menus.marketBack(player); });
        labels.add(text(player, "menu.cancel", "Cancel")); actions.add(() -> plugin.menus.marketBack(player));
        ItemStack sample = market.getItemStack(path + ".item"); String name = sample.hasItemMeta() && sample.getItemMeta().hasDisplayName() ? sample.getItemMeta().getDisplayName() : sample.getType().name();
        // Lore lines are appended to the body only when the item has lore.
        List<String> lore = sample.hasItemMeta() && sample.getItemMeta().hasLore() ? sample.getItemMeta().getLore() : Collections.emptyList();
        // The expiry is shown as an ISO-8601 UTC instant via Instant.toString.
        send(player, text(player, "menu.listing-title", "UniversalShop | Market Confirm"), name + " #" + key + (lore.isEmpty() ? "" : "\n" + String.join("\n", lore)) + "\n" + text(player, "menu.market-seller", "Seller: {seller}", "seller", market.getString(path + ".seller")) + "\n" + text(player, "menu.quantity", "{quantity} items", "quantity", String.valueOf(market.getInt(path + ".quantity"))) + "\n" + text(player, "menu.total", "Total: {price}", "price", plugin.money(market.getLong(path + ".price"))) + "\n" + text(player, "menu.market-expiry", "Expires: {time}", "time", Instant.ofEpochMilli(market.getLong(path + ".expires")).toString()), labels, actions);
    }
    /**
     * Asks to publish a listing of the given item, quantity and price; the preview is valid for 30
     * seconds.
     */
    boolean listConfirm(Player player, ItemStack sample, int quantity, long price) {
        if (!available(player)) return false;
        long expires = System.currentTimeMillis() + 30_000L; String name = sample.hasItemMeta() && sample.getItemMeta().hasDisplayName() ? sample.getItemMeta().getDisplayName() : sample.getType().name();
        // Button 0 checks the 30-second window before publishing, and button 1 returns to the
        // market.
        return send(player, text(player, "menu.list-title", "UniversalShop | Create Listing"), name + "\n" + text(player, "menu.quantity", "{quantity} items", "quantity", String.valueOf(quantity)) + "\n" + text(player, "menu.total", "Total: {price}", "price", plugin.money(price)), Arrays.asList(text(player, "menu.market-publish", "Publish listing"), text(player, "menu.cancel", "Cancel")), Arrays.asList(() -> { if (System.currentTimeMillis() > expires) throw new IllegalArgumentException("This preview expired. Create a fresh listing."); plugin.menus.publishListing(player, sample, quantity, price); }, () -> plugin.menus.marketBack(player)));
    }
    /**
     * Works like Runnable but may throw checked exceptions; the scheduled task in show catches
     * them and reports them through plugin.failure.
     */
    interface Action { void run() throws Exception; }
}
