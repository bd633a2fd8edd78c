/*
 * Runs a Bukkit shop plugin and is its single entry point. onEnable takes a lease on the data
 * folder, writes the default resource files, validates config.yml and loads shops.yml. It then
 * opens the ledger store, checks the economy mode against the saved ledger and builds the service,
 * menu, form, input and editor components. The class then handles /shop, its tab completion and
 * the join, quit and sign events. onCommand routes to the player, market and admin handlers, and
 * every failure is reported through failure(). State is shared through the products map, the
 * catalogRevision counter and the per-player sell-all baskets. Catalog or policy changes bump the
 * revision and clear the baskets and open views, so a preview quoted earlier can no longer be
 * confirmed.
 */
package fr.obrolor.universalshop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance is at once the plugin, the /shop executor, its tab completer and the event listener
 * registered in onEnable.
 */
public final class UniversalShop extends JavaPlugin
        implements CommandExecutor, TabCompleter, Listener {
    /**
     * Catalog in shops.yml order; LinkedHashMap keeps that order, so sellhand picks the first
     * matching product and tab completion lists ids in file order. Replaced wholesale by
     * loadCatalog and saveCatalog rather than edited in place.
     */
    Map<String, Product> products = new LinkedHashMap<String, Product>();
    Store store;
    ShopService service;
    ShopMenus menus;
    BedrockForms bedrock;
    ShopManagement management;
    PlayerInputs inputs;
    CatalogEditor editor;
    Texts texts;
    MenuLayouts layouts;
    /**
     * Acquired before anything else in onEnable and released last in onDisable, after the store is
     * closed.
     */
    private LedgerLease lease;
    /**
     * Starts empty so actionEnabled works even before validateConfig installs the configured list.
     */
    private CommandPolicy commandPolicy = new CommandPolicy(Collections.<String>emptyList());
    /**
     * In integer cents, parsed from starting-balance by validateConfig.
     */
    long startingBalance;
    /**
     * Bumped by loadCatalog and invalidateViews; a sell-all basket stores the value it was quoted
     * under and is refused once this moves on.
     */
    private long catalogRevision;
    /**
     * Bumped only by loadCatalog and saveCatalog, that is, when the catalog content changes; other
     * components read it through catalogEditRevision().
     */
    private long catalogEditRevision;
    /**
     * At most one pending sell-all quote per player UUID; removed on confirm or quit, and emptied
     * on reload, invalidation and disable.
     */
    private final Map<UUID, Basket> baskets = new HashMap<UUID, Basket>();

    // A previewed inventory sale, valid for 30 seconds and only for the catalog revision it was quoted against.
    private static final class Basket {
        Map<String, Integer> items;
        long total;
        long expiry;
        long revision;

        /**
         * The items map is kept as passed in; the expiry is fixed at construction, 30000 ms later.
         */
        Basket(Map<String, Integer> items, long total, long revision) {
            this.items = items;
            this.total = total;
            this.revision = revision;
            expiry = System.currentTimeMillis() + 30000L;
        }
    }

    @Override public void onEnable() {
        // Order matters: the lease is taken before any file in the data folder is written, config
        // and menus are validated before texts and catalog use them, and the store must be open
        // before the economy mode can be checked against it.
        try {
            lease = new LedgerLease(getDataFolder().toPath());
            saveDefaultConfig();
            saveResourceIfMissing("shops.yml");
            saveResourceIfMissing("menus.yml");
            layouts = MenuLayouts.load(new File(getDataFolder(), "menus.yml"));
            validateConfig();
            texts = new Texts(this);
            loadCatalog();
            store = new Store(getDataFolder().toPath());
            // Defaults to INTERNAL and is uppercased with Locale.ROOT, so "vault" and "VAULT"
            // compare equal to the saved mode.
            String mode = getConfig().getString("economy", "INTERNAL").toUpperCase(Locale.ROOT);
            // Once the ledger has recorded a mode, starting with a different one aborts enable
            // rather than mixing balances from two economies.
            if (store.state().contains("economy-mode")
                    && !mode.equals(store.state().getString("economy-mode")))
                throw new IllegalStateException("Economy mode differs from the saved ledger. Follow the documented offline migration procedure.");
            Economy economy = new Economy(mode);
            if (economy.external()) {
                String provider = economy.providerName();
                // Defaults to the current provider when none is saved, so the first start with an
                // external economy never counts as a provider change.
                String previousProvider = store.state().getString("economy-provider", provider);
                ConfigurationSection credits = store.state().getConfigurationSection("market-credits");
                boolean owesCredits = false;
                // owesCredits becomes true if any seller has a positive market-credits entry; zero
                // or negative entries do not count.
                if (credits != null) {
                    for (String id : credits.getKeys(false)) {
                    if (credits.getLong(id) > 0) owesCredits = true;
                    }
                }
                // A provider switch is refused only while credits are outstanding; with none, the
                // new provider is simply bound below.
                if (!provider.equals(previousProvider) && owesCredits)
                    throw new IllegalStateException("The Vault provider changed while seller credits remain. Collect or migrate liabilities with the original provider first.");
                // Comparing against an empty default writes the binding on the first external
                // start and after an allowed switch; it is skipped while the store is blocked for
                // recovery.
                if (!provider.equals(store.state().getString("economy-provider", "")) && !store.blocked()) {
                    YamlConfiguration binding = store.copy();
                    binding.set("economy-provider", provider);
                    store.save(binding, "BIND VAULT PROVIDER " + provider);
                }
            }
            // Records the mode on first start so the check above has something to compare against
            // on later starts.
            if (!store.state().contains("economy-mode")) {
                YamlConfiguration initial = store.copy();
                initial.set("economy-mode", mode);
                store.save(initial, "INITIALIZE ECONOMY " + mode);
            }
            // The service needs the resolved economy; menus, forms, inputs and editor are built
            // after it.
            service = new ShopService(this, store, economy);
            menus = new ShopMenus(this);
            bedrock = new BedrockForms(this);
            inputs = new PlayerInputs(this);
            editor = new CatalogEditor(this);
            getCommand("shop").setExecutor(this);
            getCommand("shop").setTabCompleter(this);
            getServer().getPluginManager().registerEvents(this, this);
            getServer().getPluginManager().registerEvents(menus, this);
            getServer().getPluginManager().registerEvents(editor, this);
            getLogger().info("Loaded " + products.size()
                    + " products. Economy: " + getConfig().getString("economy")
                    + ". All prices use integer cents.");
            // Enable still succeeds with a blocked store, so administrators can reach the recovery
            // commands; the pending details go to the log.
            if (store.blocked()) getLogger().severe("RECOVERY REQUIRED: " + store.pendingInfo());
        } catch (Exception e) {
            // Any failure above disables the plugin; fields set before the failure stay as they
            // are, which is why onDisable null-checks each component.
            getLogger().log(Level.SEVERE, "UniversalShop could not safely start.", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void saveResourceIfMissing(String name) {
        // replace is false and the call only happens when the file is absent, so edited copies are
        // never overwritten.
        if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
    }

    @Override public void onDisable() {
        // Plugin inventories are closed first, while the components they belong to still exist,
        // before per-player state is dropped.
        for (Player p : onlinePlayers())
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenus.Menu
                    || p.getOpenInventory().getTopInventory().getHolder() instanceof CatalogEditor.Menu)
                p.closeInventory();
        baskets.clear();
        if (bedrock != null) bedrock.sessions.clear();
        if (inputs != null) inputs.clear();
        if (editor != null) editor.clear();
        if (menus != null) menus.clear();
        // Each close failure is logged and swallowed, so the lease below is still released even if
        // the store could not checkpoint.
        if (store != null) {
            try { store.close(); }
            catch (Exception e) { getLogger().log(Level.SEVERE,
                    "Could not checkpoint the ledger during shutdown; durable audit records remain available.", e); }
        }
        if (lease != null) { try { lease.close(); } catch (Exception e) { getLogger().log(Level.SEVERE, "Could not release ledger lease.", e); } lease = null; }
    }

    /**
     * Throws on the first invalid setting. It also installs commandPolicy, startingBalance and
     * management as side effects, which the reload path restores itself when this throws.
     */
    private void validateConfig() throws Exception {
        // Validates the language setting first; the result is not kept here.
        Texts.language(getConfig().getString("language", "en"));
        commandPolicy = new CommandPolicy(getConfig().getStringList("disabled-commands"));
        // The value may be a YAML number or a string, so it is turned into text and parsed to
        // cents; the default 100 becomes "100".
        startingBalance = Money.parse(String.valueOf(getConfig().get("starting-balance", 100)));
        for (String field : Arrays.asList("buy-tax-percent", "sell-tax-percent", "rotation.discount-percent", "promotion.discount-percent", "market.tax-percent"))
            percent(field);
        int max = getConfig().getInt("max-transaction-items", 2304);
        // Accepted range is 1 to 2304 inclusive.
        if (max < 1 || max > 2304) throw new IllegalArgumentException("max-transaction-items must be between 1 and 2304.");
        long cooldown = getConfig().getLong("cooldown-milliseconds", 350L);
        if (cooldown < 0 || cooldown > 60000L) throw new IllegalArgumentException("Invalid cooldown.");
        for (String field : Arrays.asList("rotation.period-hours", "market.listing-hours")) {
            // Both hour settings default to 168 and must lie between 1 and 876000.
            long hours = getConfig().getLong(field, 168L);
            if (hours < 1 || hours > 876000L) throw new IllegalArgumentException("Invalid hours: " + field);
        }
        // rotation.count may be zero, while each player must be allowed at least one market
        // listing.
        if (getConfig().getInt("rotation.count", 3) < 0 || getConfig().getInt("market.max-listings-per-player", 10) < 1)
            throw new IllegalArgumentException("Invalid rotation or market count.");
        int listings = getConfig().getInt("market.max-total-listings", 10000);
        if (listings < 1 || listings > 100000) throw new IllegalArgumentException("market.max-total-listings must be between 1 and 100000.");
        // The minimum market price must come to at least one cent once parsed.
        if (Money.parse(String.valueOf(getConfig().get("market.min-price", "0.01"))) < 1)
            throw new IllegalArgumentException("market.min-price must be at least 0.01.");
        String start = getConfig().getString("promotion.starts", "");
        String end = getConfig().getString("promotion.ends", "");
        // Setting only one of the two dates makes Instant.parse fail on the empty other value and
        // aborts validation; both must be ISO instants with end strictly after start.
        if (!start.isEmpty() || !end.isEmpty()) {
            if (!Instant.parse(end).isAfter(Instant.parse(start)))
                throw new IllegalArgumentException("Promotion end must follow its start.");
        }
        ConfigurationSection discounts = getConfig().getConfigurationSection("permission-discounts");
        // getValues(true) walks nested keys as well; only numeric leaves are range-checked, so
        // section entries are passed over.
        if (discounts != null) for (Map.Entry<String, Object> entry : discounts.getValues(true).entrySet())
            if (entry.getValue() instanceof Number) {
                double d = ((Number) entry.getValue()).doubleValue();
                if (!Double.isFinite(d) || d < 0 || d > 100) throw new IllegalArgumentException("Invalid permission discount.");
            }
        // Rebuilt on every validation so management reads the configuration just validated.
        management = new ShopManagement(this);
    }

    /**
     * Returns a fraction: a configured 12.5 becomes 0.125; NaN, infinities and values outside 0 to
     * 100 throw with the path named.
     */
    double percent(String path) {
        double value = getConfig().getDouble(path, 0);
        if (!Double.isFinite(value) || value < 0 || value > 100)
            throw new IllegalArgumentException("Invalid percentage: " + path);
        return value / 100.0;
    }

    /**
     * parseCatalog runs before the swap, so a broken shops.yml throws and leaves the current
     * products in place. Open menus are not closed here; callers that need that do it themselves.
     */
    void loadCatalog() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new File(getDataFolder(), "shops.yml"));
        products = parseCatalog(yaml);
        // Both revisions move and baskets are dropped because quotes may refer to changed products
        // or prices.
        catalogEditRevision++; catalogRevision++; baskets.clear();
    }

    /**
     * Validates by building every Product. Products unsupported on this server version are skipped
     * with a warning, while any other construction error aborts the whole parse, and an empty
     * result is refused.
     */
    private Map<String, Product> parseCatalog(YamlConfiguration yaml) {
        ConfigurationSection root = yaml.getConfigurationSection("products");
        if (root == null) throw new IllegalArgumentException("shops.yml requires a products section.");
        Map<String, Product> result = new LinkedHashMap<String, Product>();
        for (String id : root.getKeys(false)) {
            try { result.put(id, new Product(id, root.getConfigurationSection(id))); }
            catch (UnsupportedOperationException e) { getLogger().warning("Skipping " + id + " on this Minecraft version: " + e.getMessage()); }
        }
        if (result.isEmpty()) throw new IllegalArgumentException("No supported products were found.");
        return result;
    }

    public Product product(String id) {
        // Ids are looked up in lowercase with Locale.ROOT; an unknown id throws
        // IllegalArgumentException, which failure() shows to the sender as a user error.
        Product product = products.get(id.toLowerCase(Locale.ROOT));
        if (product == null) throw new IllegalArgumentException("Unknown product: " + id);
        return product;
    }

    public static String color(String text) {
        // Converts '&' colour codes into Minecraft section-sign codes.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String money(long cents) {
        // Currency symbol (default "$") followed by Money.format of the cent amount.
        return getConfig().getString("currency", "$") + Money.format(cents);
    }

    public void tell(CommandSender sender, String text) {
        // texts is null until onEnable constructs it, so messages sent earlier skip translation.
        sender.sendMessage(color(getConfig().getString("messages.prefix", "&6UniversalShop &8> &r")
                + (texts == null ? text : texts.translate(sender, text))));
    }

    public void message(CommandSender sender, String key, String... replacements) {
        // Falls back to the key itself when the message is missing from config.yml.
        String text = getConfig().getString("messages." + key, key);
        String defaultText = getConfig().getDefaults() == null ? text : getConfig().getDefaults().getString("messages." + key, text);
        // Translation applies for non-English players, or when the configured text is still the
        // default; an administrator's customised English text is therefore shown as written to
        // English players.
        if (texts != null && (!texts.locale(sender).equals("en") || text.equals(defaultText)))
            text = texts.format(sender, "messages." + key, text);
        // Replacements come in name/value pairs and must have an even count: ("balance", "$5.00")
        // turns {balance} into $5.00.
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replace("{" + replacements[i] + "}", replacements[i + 1]);
        tell(sender, text);
    }

    public void failure(CommandSender sender, Exception e) {
        // Illegal argument, illegal state and arithmetic exceptions count as user errors and are
        // shown to the sender; arithmetic errors get a fixed amount-format message instead of
        // their own text.
        if (e instanceof IllegalArgumentException || e instanceof IllegalStateException
                || e instanceof ArithmeticException) message(sender, "error", "reason",
                texts == null ? e instanceof ArithmeticException
                ? "Amounts must have at most two decimal places and stay within the supported range."
                : (e.getMessage() == null ? "Invalid input." : e.getMessage())
                : texts.translate(sender, e instanceof ArithmeticException
                ? "Amounts must have at most two decimal places and stay within the supported range."
                : (e.getMessage() == null ? "Invalid input." : e.getMessage())));
        else {
            // Anything else gets a generic message for the player, and the stack trace goes to the
            // log for administrators.
            message(sender, "error", "reason", texts == null
                    ? "The operation could not finish safely. Contact an administrator."
                    : texts.format(sender, "errors.safe-failure",
                    "The operation could not finish safely. Contact an administrator."));
            getLogger().log(Level.SEVERE, "Shop operation failed; inspect pending.yml before recovery.", e);
        }
    }

    private Player player(CommandSender sender) {
        // Console and command blocks get a user error instead of a ClassCastException.
        if (!(sender instanceof Player)) throw new IllegalArgumentException("This command requires a player.");
        return (Player) sender;
    }

    public boolean hasAdmin(CommandSender sender, String action) {
        // Delegates the decision to AdminPermissions, passing the sender's hasPermission as the
        // check.
        return AdminPermissions.allowed(sender::hasPermission, action);
    }

    public void requireAdmin(CommandSender sender, String action) {
        // The message names the permission node built from the action's scope.
        if (!hasAdmin(sender, action)) throw new IllegalArgumentException(
                "Administrator permission required: universalshop.admin." + AdminPermissions.scope(action));
    }

    private void usage(boolean valid, String syntax) {
        if (!valid) throw new IllegalArgumentException("Usage: " + syntax);
    }

    public void previewSellAll(Player p) throws Exception {
        // Selling everything needs both the sellall and sell actions enabled, plus whatever
        // service.allowed checks for this player.
        requireAction(p, "sellall"); requireAction(p, "sell"); service.allowed(p);
        Map<String, Integer> items = service.sellBasket(p);
        if (items.isEmpty()) throw new IllegalArgumentException("No sellable items were found in your storage slots.");
        long total = service.basketQuote(p, items);
        // Records the quote against the current catalogRevision and replaces any earlier preview
        // from this player.
        baskets.put(p.getUniqueId(), new Basket(items, total, catalogRevision));
        // When the menu takes over confirmation nothing is printed; otherwise the player confirms
        // by chat command.
        if (menus.sellAll(p, items, total)) return;
        tell(p, "&eInventory sale: " + items + ". Total: " + money(total));
        tell(p, "&eType /shop sellall confirm within 30 seconds. Named or modified items require an exact matching product.");
    }

    /**
     * Always returns true so Bukkit never prints its own usage text; every exception is reported
     * through failure().
     */
    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try {
            // The whole argument path is checked against the disabled-command policy before
            // dispatch; the console is always allowed.
            requireAction(sender, CommandPolicy.path(args));
            // A bare /shop opens the catalog with no filter at page 0.
            if (args.length == 0) { menus.browse(player(sender), "", 0); return true; }
            String sub = args[0].toLowerCase(Locale.ROOT);
            // The test runner exists only when the JVM property universalshop.test is set to true,
            // and also needs the manage admin permission.
            if (sub.equals("test") && Boolean.getBoolean("universalshop.test")) { requireAdmin(sender, "manage"); new ServerTests(this).run(sender, args); return true; }
            if (sub.equals("help")) { showHelp(sender); return true; }
            if (sub.equals("admin")) adminCommand(sender, args);
            else if (sub.equals("language")) {
                usage(args.length == 2, "/shop language <en|fr|auto>"); Player p=player(sender);
                if (!p.hasPermission("universalshop.language")) throw new IllegalArgumentException("Language permission required.");
                if(!getConfig().getBoolean("player-language",true)) throw new IllegalArgumentException("Player language preferences are disabled.");
                // invalidateView drops the player's basket, pending input, Bedrock session and
                // open shop menu before the change is confirmed with the locale that resolved.
                texts.setLocale(p.getUniqueId(),args[1]); invalidateView(p); tell(p,texts.format(p,"language.changed","&aLanguage: {language}","language",texts.locale(p)));
            } else if (sub.equals("balance")) { Player p = player(sender); service.allowed(p); message(p, "balance", "balance", money(service.balance(p))); }
            else if (sub.equals("buy") || sub.equals("sell")) {
                usage(args.length >= 2 && args.length <= 3, "/shop " + sub + " <id> [amount]");
                // Amount defaults to 1; a non-numeric amount throws NumberFormatException, a
                // subclass of IllegalArgumentException, so it is reported as a user error.
                menus.confirm(player(sender), product(args[1]), args.length == 3 ? Integer.parseInt(args[2]) : 1, sub.equals("buy"));
            } else if (sub.equals("search") || sub.equals("category")) {
                // Everything after the subcommand is joined with single spaces into one query.
                usage(args.length >= 2, "/shop " + sub + " <text>"); menus.browse(player(sender), join(args, 1), 0);
            } else if (sub.equals("deals")) menus.browse(player(sender), "deals", 0);
            else if (Arrays.asList("favorite","favorites","recent","sort","stats").contains(sub)) management.personal(player(sender), args);
            else if (sub.equals("sellall")) {
                Player p = player(sender);
                if (args.length == 1) previewSellAll(p);
                else {
                    usage(args.length == 2 && args[1].equalsIgnoreCase("confirm"), "/shop sellall [confirm]");
                    // The basket is removed before it is checked, so a refused confirmation also
                    // discards it and a new preview is needed.
                    Basket basket = baskets.remove(p.getUniqueId());
                    if (basket == null || basket.expiry < System.currentTimeMillis() || basket.revision != catalogRevision)
                        throw new IllegalArgumentException("Preview your inventory sale again first.");
                    // Sells exactly the quoted items for the quoted total, not a fresh scan of the
                    // inventory.
                    service.sellAll(p, basket.items, basket.total);
                }
            }
            else if (sub.equals("sellhand")) {
                usage(args.length <= 2, "/shop sellhand [amount]"); Player p = player(sender); ItemStack hand = p.getItemInHand();
                // Takes the first product in catalog order that can be sold (sell of -1 or lower
                // disables selling), matches the held stack with isSimilar, and is visible to this
                // player.
                Product match = null; for (Product product : products.values()) if (product.sell >= 0 && product.item.isSimilar(hand) && service.visible(p, product)) { match = product; break; }
                if (match == null) throw new IllegalArgumentException("The held item has no matching sell product.");
                // Without an amount, the whole held stack is offered.
                menus.confirm(p, match, args.length == 2 ? Integer.parseInt(args[1]) : hand.getAmount(), false);
            } else if (sub.equals("pay")) {
                usage(args.length == 3, "/shop pay <online player> <amount>");
                // Only an exact name of an online player is accepted.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) throw new IllegalArgumentException("That player is not online.");
                // The amount is parsed to cents, and both confirmations are sent only if pay
                // returns without throwing.
                long amount = Money.parse(args[2]); service.pay(player(sender), target, amount);
                tell(sender, "&aSent " + money(amount) + " to " + target.getName());
                tell(target, "&aReceived " + money(amount) + " from " + sender.getName());
            } else if (sub.equals("market")) marketCommand(player(sender), args);
            else menus.browse(player(sender), join(args, 0), 0);
        } catch (Exception e) { failure(sender, e); }
        return true;
    }

    private void marketCommand(Player p, String[] args) throws Exception {
        // claim and notices take exactly one extra argument; everything else falls through to
        // paging or the four-argument forms.
        if (args.length == 2 && args[1].equalsIgnoreCase("claim")) {
            int count = service.claimExpired(p);
            tell(p, texts.format(p, "market.claimed", "&aClaimed {count} item stacks and available seller earnings.", "count", String.valueOf(count)));
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("notices")) {
            List<String> notices = service.consumeNotifications(p);
            if (notices.isEmpty()) tell(p, texts.format(p, "market.no-notices", "&7No new market notifications."));
            for (String notice : notices) tell(p, "&e" + notice);
            return;
        }
        // Page numbers are 1-based for players and clamped at zero: "/shop market 3" opens index
        // 2, "/shop market 0" opens index 0.
        if (args.length<=2 && (args.length==1 || args[1].matches("[0-9]+"))) { menus.market(p, args.length==2 ? Math.max(0, Integer.parseInt(args[1]) - 1) : 0); return; }
        // List, buy and cancel all take exactly four arguments.
        usage(args.length == 4, "/shop market list <amount> <total price> OR /shop market buy|cancel <id> confirm");
        if (args[1].equalsIgnoreCase("list")) {
            // The amount is an item count and the price is the total for the listing in cents.
            String id = service.list(p, Integer.parseInt(args[2]), Money.parse(args[3])); tell(p, "&aListing created: " + id);
        } else {
            // Buy and cancel both need the literal word confirm; the boolean passed on tells
            // marketTake which of the two it is.
            usage((args[1].equalsIgnoreCase("buy") || args[1].equalsIgnoreCase("cancel")) && args[3].equalsIgnoreCase("confirm"),
                    "/shop market buy|cancel <id> confirm");
            service.marketTake(p, args[2], args[1].equalsIgnoreCase("cancel")); tell(p, "&aMarket transaction complete.");
        }
    }

    private void adminCommand(CommandSender sender, String[] args) throws Exception {
        // A bare /shop admin opens the panel and needs only the panel permission.
        if (args.length == 1) { requireAdmin(sender, "panel"); menus.adminPanel(player(sender)); return; }
        usage(args.length >= 2, "/shop admin <add|remove|price|stock|balance|history|reload|recovery|export>");
        String action = args[1].toLowerCase(Locale.ROOT);
        // Each action needs its own permission; manage uses manage.<sub>, so "/shop admin manage
        // stock" needs manage.stock, and a bare manage needs manage.status.
        requireAdmin(sender, action.equals("manage") ? "manage." + (args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "status") : action);
        if (action.equals("editor")) { editor.open(player(sender)); return; }
        // Catalog issues are printed first, then the store's diagnostics.
        if (action.equals("diagnose")) { for (String issue : CatalogDiagnostics.inspect(this)) tell(sender, "&e" + issue); for (String line : store.diagnostics()) tell(sender, "&7" + line); return; }
        if (action.equals("backup")) { tell(sender, "&aBackup saved: " + store.backup().getFileName()); return; }
        if (action.equals("panel")) { menus.adminPanel(player(sender)); return; }
        if (action.equals("manage")) { management.admin(sender, args); return; }
        if (action.equals("command")) {
            if (args.length == 2) { tell(sender, "&eDisabled commands: " + getConfig().getStringList("disabled-commands")); return; }
            usage(args.length == 4 && (args[2].equalsIgnoreCase("enable") || args[2].equalsIgnoreCase("disable")),
                    "/shop admin command enable|disable <path>");
            // Building a throwaway CommandPolicy validates the normalized path before anything is
            // written.
            String path = CommandPolicy.normalize(args[3]); new CommandPolicy(Collections.singletonList(path));
            // Existing entries are normalized too, so the same path written differently compares
            // equal.
            List<String> disabled = new ArrayList<String>(); for (String value : getConfig().getStringList("disabled-commands")) disabled.add(CommandPolicy.normalize(value));
            // Enable removes every copy of the path; disable adds it once.
            if (args[2].equalsIgnoreCase("enable")) disabled.removeAll(Collections.singleton(path)); else if (!disabled.contains(path)) disabled.add(path);
            // A copy of the live config is written atomically with only disabled-commands changed.
            // The live config and policy are updated afterwards, and open views are closed so they
            // are rebuilt under the new policy.
            YamlConfiguration next = new YamlConfiguration(); next.loadFromString(SafeYaml.write(getConfig())); next.set("disabled-commands", disabled);
            AtomicFiles.write(getDataFolder().toPath().resolve("config.yml"), SafeYaml.write(next)); getConfig().set("disabled-commands", disabled);
            commandPolicy = new CommandPolicy(disabled); invalidateViews(); tell(sender, "&aDisabled commands: " + disabled); return;
        }
        if (action.equals("recovery")) {
            // Without arguments, only the pending record and instructions are shown; a decision
            // needs commit or abort followed by confirm.
            if (args.length == 2) {
                tell(sender, "&e" + store.pendingInfo());
                tell(sender, "&eInspect pending.yml and reconcile inventory/Vault/commands first. Then /shop admin recovery commit|abort confirm");
            } else {
                usage(args.length == 4 && args[3].equalsIgnoreCase("confirm") && (args[2].equalsIgnoreCase("commit") || args[2].equalsIgnoreCase("abort")), "/shop admin recovery commit|abort confirm");
                store.reconcile(args[2].equalsIgnoreCase("commit"));
                tell(sender, "&aRecovery decision recorded. Trading unlocked.");
            }
            return;
        }
        if (action.equals("history")) {
            if (args.length >= 3 && args[2].equalsIgnoreCase("csv")) {
                // The CSV goes to exports/audit-<millis>.csv, filtered by any remaining words.
                String filter = args.length > 3 ? join(args, 3) : ""; Path path = getDataFolder().toPath().resolve("exports/audit-" + System.currentTimeMillis() + ".csv");
                AtomicFiles.write(path, store.auditCsv(filter)); tell(sender, "&aExported " + path.getFileName()); return;
            }
            String filter = ""; int count = 10; int end = args.length;
            // A trailing number becomes the line count: "/shop admin history buy diamond 50" gives
            // filter "buy diamond" and 50 lines, and "/shop admin history 20" gives 20 lines with
            // no filter.
            if (end > 2 && args[end - 1].matches("[0-9]+")) { count = Integer.parseInt(args[end - 1]); end--; }
            if (end > 2) filter = join(Arrays.copyOf(args, end), 2);
            // The count is clamped to between 1 and 1000.
            List<String> history = store.auditHistory(filter, Math.max(1, Math.min(1000, count)));
            if (history.isEmpty()) tell(sender, "&7No matching transactions.");
            for (String line : history) tell(sender, "&7" + line);
            return;
        }
        if (action.equals("export")) {
            Path path = getDataFolder().toPath().resolve("exports/state-" + System.currentTimeMillis() + ".yml");
            // Writes a snapshot of the whole ledger state to exports/state-<millis>.yml.
            AtomicFiles.write(path, SafeYaml.write(store.state())); tell(sender, "&aExported " + path.getFileName()); return;
        }
        if (action.equals("reload")) {
            // The candidate is read and the economy mode compared before the live config is
            // touched, so a mode change is refused with nothing altered.
            YamlConfiguration candidate = new YamlConfiguration();
            candidate.load(new File(getDataFolder(), "config.yml"));
            if (!candidate.getString("economy", "INTERNAL").equalsIgnoreCase(getConfig().getString("economy", "INTERNAL")))
                throw new IllegalArgumentException("Changing economy requires a server restart and a planned balance migration.");
            // Menus are loaded first, so a broken menus.yml aborts before any change is made.
            MenuLayouts nextLayouts = MenuLayouts.load(new File(getDataFolder(), "menus.yml"));
            // Snapshot of the config text and starting balance used to roll back if validation or
            // loading fails.
            String previous = SafeYaml.write(getConfig());
            long previousBalance = startingBalance;
            try {
                getConfig().loadFromString(SafeYaml.write(candidate));
                validateConfig();
                texts.reload();
                loadCatalog();
            } catch (Exception e) {
                // Rollback restores the config, balance, command policy and management object; the
                // catalog stays the old one because loadCatalog only swaps after a successful
                // parse.
                getConfig().loadFromString(previous);
                startingBalance = previousBalance;
                commandPolicy = new CommandPolicy(getConfig().getStringList("disabled-commands"));
                management = new ShopManagement(this);
                throw e;
            }
            // New layouts take effect only after everything else succeeded; open menus are then
            // closed so none keeps the old layout.
            layouts = nextLayouts;
            for (Player p : onlinePlayers())
                if (p.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenus.Menu
                        || p.getOpenInventory().getTopInventory().getHolder() instanceof CatalogEditor.Menu)
                    p.closeInventory();
            tell(sender, "&aConfiguration and catalog reloaded."); bedrock.sessions.clear(); editor.clear(); inputs.clear(); return;
        }
        if (action.equals("balance")) {
            usage(args.length == 4, "/shop admin balance <online player|uuid> <amount>");
            // Online names are tried first; otherwise the argument must be a UUID, and
            // UUID.fromString throws IllegalArgumentException for anything else.
            Player target = Bukkit.getPlayerExact(args[2]); UUID id = target == null ? UUID.fromString(args[2]) : target.getUniqueId();
            service.setBalance(id, Money.parse(args[3])); tell(sender, "&aBalance updated."); return;
        }
        if (action.equals("stock")) {
            usage(args.length == 4, "/shop admin stock <id> <quantity>"); Product product = product(args[2]); long stock = Long.parseLong(args[3]);
            // Only products with a stock capacity (stock 0 or more) can be set, and the new value
            // must lie between 0 and that capacity.
            if (product.stock < 0 || stock < 0 || stock > product.stock) throw new IllegalArgumentException("Stock must be between 0 and the product's configured capacity.");
            YamlConfiguration next = store.copy(); next.set("products." + product.id + ".stock", stock);
            // Stores the current restock period index, the time in ms divided by the period
            // length: with restockHours 24 that is ms / 86400000.
            if (product.restockHours > 0) next.set("products." + product.id + ".restock", System.currentTimeMillis()/(product.restockHours*3_600_000L));
            // Written to the ledger with an audit label, then all views are invalidated so no menu
            // or basket shows the old stock.
            store.save(next, "ADMIN STOCK " + product.id + "=" + stock); invalidateViews(); tell(sender, "&aStock updated."); return;
        }
        // Catalog edits below work on a fresh load of shops.yml rather than on the in-memory
        // products, and are validated again by saveCatalog.
        YamlConfiguration catalog = catalogCopy();
        if (action.equals("add")) {
            // Ids are 1 to 48 characters of lowercase letters, digits, underscore or hyphen.
            usage(args.length >= 5, "/shop admin add <id> <buy|-1> <sell|-1> [category]"); if (!args[2].matches("[a-z0-9_-]{1,48}")) throw new IllegalArgumentException("Invalid product ID.");
            String path = "products." + args[2]; if (catalog.contains(path)) throw new IllegalArgumentException("This ID already exists.");
            ItemStack hand = player(sender).getItemInHand(); if (hand == null || hand.getType() == Material.AIR) throw new IllegalArgumentException("Hold the exact item to add.");
            // The template is a one-item copy of the held stack; the name is its display name if
            // it has one, otherwise the id.
            ItemStack item = hand.clone(); item.setAmount(1); catalog.set(path + ".item", item); catalog.set(path + ".name", hand.hasItemMeta() && hand.getItemMeta().hasDisplayName() ? hand.getItemMeta().getDisplayName() : args[2]);
            // Prices are stored as typed; building the Product on the next line parses them and
            // throws before anything is saved.
            catalog.set(path + ".buy", args[3]); catalog.set(path + ".sell", args[4]); catalog.set(path + ".category", args.length > 5 ? join(args, 5) : "General");
            new Product(args[2], catalog.getConfigurationSection(path));
        } else if (action.equals("remove")) { usage(args.length == 3, "/shop admin remove <id>"); Product removed = product(args[2]); catalog.set("products." + removed.id, null); if (catalog.getConfigurationSection("products").getKeys(false).isEmpty()) throw new IllegalArgumentException("Keep at least one product."); }
        else if (action.equals("price")) { usage(args.length == 5, "/shop admin price <id> <buy|-1> <sell|-1>"); Product priced = product(args[2]); catalog.set("products." + priced.id + ".buy", args[3]); catalog.set("products." + priced.id + ".sell", args[4]); new Product(priced.id, catalog.getConfigurationSection("products." + priced.id)); }
        else if (action.equals("duplicate")) {
            usage(args.length == 4, "/shop admin duplicate <source> <new-id>"); Product source = product(args[2]); ManagementPolicy.id(args[3]);
            if (catalog.contains("products." + args[3])) throw new IllegalArgumentException("This ID already exists.");
            ConfigurationSection original = catalog.getConfigurationSection("products." + source.id); ConfigurationSection copy = catalog.createSection("products." + args[3]);
            // getKeys(true) lists nested paths too; copying only non-section values recreates the
            // nesting by path without sharing section objects with the source.
            for (String key : original.getKeys(true)) if (!original.isConfigurationSection(key)) copy.set(key, original.get(key));
        } else if (action.equals("rename") || action.equals("category")) {
            usage(args.length >= 4, "/shop admin " + action + " <id> <text>"); Product source = product(args[2]);
            catalog.set("products." + source.id + (action.equals("rename") ? ".name" : ".category"), join(args, 3));
        } else throw new IllegalArgumentException("Unknown admin command. Use /shop help.");
        // All edit branches end here; saveCatalog validates, backs up and swaps in the new
        // catalog.
        saveCatalog(catalog); tell(sender, "&aCatalog saved. Previous file: shops.yml.bak");
    }

    /**
     * Reads shops.yml fresh from disk so edits start from the saved file.
     */
    public YamlConfiguration catalogCopy() throws Exception { YamlConfiguration catalog=new YamlConfiguration(); catalog.load(new File(getDataFolder(), "shops.yml")); return catalog; }

    public void saveCatalog(YamlConfiguration catalog) throws Exception {
        // Parsed before anything is written, so an invalid catalog never reaches disk.
        Map<String, Product> checked = parseCatalog(catalog);
        Path file = getDataFolder().toPath().resolve("shops.yml");
        String previous = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // The current file is copied to shops.yml.bak before being overwritten, keeping one
        // previous version.
        AtomicFiles.write(file.resolveSibling("shops.yml.bak"), previous);
        AtomicFiles.write(file, SafeYaml.write(catalog));
        // Products are swapped only after both writes succeeded; invalidateViews also bumps
        // catalogRevision and drops baskets.
        products = checked; catalogEditRevision++; invalidateViews();
    }

    /**
     * Joins args[from] onward with single spaces; an empty string when from is past the end.
     */
    private String join(String[] args, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < args.length; i++) { if (i > from) b.append(' '); b.append(args[i]); }
        return b.toString();
    }

    // Called reflectively because older servers return an array instead of a collection.
    @SuppressWarnings("unchecked")
    private Collection<? extends Player> onlinePlayers() {
        // Older servers return Player[] and newer ones a Collection; any reflection failure yields
        // an empty list.
        try { Object result = Bukkit.class.getMethod("getOnlinePlayers").invoke(null); return result instanceof Player[] ? Arrays.asList((Player[]) result) : (Collection<? extends Player>) result; }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Gathers candidates for the word being typed, then removes those that do not match the
     * prefix, are disabled by policy, or need an admin permission the sender lacks.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> values = new ArrayList<String>();
        if (args.length == 1) values.addAll(Arrays.asList("help", "buy", "sell", "sellhand", "sellall", "balance", "pay", "search", "category", "deals", "language", "market"));
        if (args.length == 1) { if (management.enabled("personal")) values.addAll(Arrays.asList("favorite", "favorites", "recent", "sort")); if (management.enabled("analytics")) values.add("stats"); }
        if (args.length == 1 && hasAdmin(sender, "panel")) values.add("admin");
        if (args.length == 2 && (args[0].equalsIgnoreCase("buy") || args[0].equalsIgnoreCase("sell"))) values.addAll(products.keySet());
        if (args.length == 2 && args[0].equalsIgnoreCase("admin") && hasAdmin(sender, "panel")) values.addAll(Arrays.asList("add", "remove", "price", "stock", "balance", "history", "reload", "recovery", "export", "command", "manage", "panel", "duplicate", "rename", "category"));
        if (args.length == 2 && args[0].equalsIgnoreCase("admin") && hasAdmin(sender, "panel")) values.addAll(Arrays.asList("editor", "diagnose", "backup"));
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("manage") && hasAdmin(sender, "panel")) values.addAll(Arrays.asList("status", "enable", "disable", "open", "close", "pause", "resume", "category-pause", "category-resume", "stock", "restock", "reset-demand", "stats", "report"));
        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("manage") && hasAdmin(sender, "panel")) {
            if (args[2].equalsIgnoreCase("enable") || args[2].equalsIgnoreCase("disable")) values.addAll(ManagementPolicy.MODULES);
            if (Arrays.asList("pause", "resume", "restock", "reset-demand", "stats").contains(args[2].toLowerCase(Locale.ROOT))) values.addAll(products.keySet());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("favorite") && management.enabled("personal")) values.addAll(products.keySet());
        if (args.length == 2 && args[0].equalsIgnoreCase("sort") && management.enabled("personal")) values.addAll(Arrays.asList("catalog", "name", "price"));
        if (args.length == 2 && args[0].equalsIgnoreCase("market")) values.addAll(Arrays.asList("list", "buy", "cancel", "claim", "notices"));
        if(args.length==2&&args[0].equalsIgnoreCase("language")) values.addAll(Arrays.asList("en","fr","auto")); String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        Iterator<String> it = values.iterator();
        // Each candidate is checked as the full completed path. At the second word, "admin manage"
        // shows if the sender has manage, stock or history; deeper manage words need
        // manage.<word>; other admin words need their own permission.
        while (it.hasNext()) { String value = it.next(); String[] completed = args.clone(); completed[completed.length - 1] = value; if (!value.toLowerCase(Locale.ROOT).startsWith(prefix) || !actionEnabled(sender, CommandPolicy.path(completed)) || (completed.length >= 2 && completed[0].equalsIgnoreCase("admin") && !(completed[1].equalsIgnoreCase("manage") && completed.length == 2 ? hasAdmin(sender, "manage") || hasAdmin(sender, "stock") || hasAdmin(sender, "history") : hasAdmin(sender, completed[1].equalsIgnoreCase("manage") && completed.length >= 3 ? "manage." + completed[2] : completed[1])))) it.remove(); }
        return values;
    }

    /**
     * Drops every piece of per-player state so nothing outlives the session.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { bedrock.sessions.close(e.getPlayer().getUniqueId()); baskets.remove(e.getPlayer().getUniqueId()); service.forget(e.getPlayer().getUniqueId()); inputs.cancel(e.getPlayer().getUniqueId()); editor.forget(e.getPlayer().getUniqueId()); menus.forget(e.getPlayer().getUniqueId()); }
    /**
     * Waits 40 ticks and checks the player is still online before counting notifications.
     */
    @EventHandler public void join(PlayerJoinEvent e) { getServer().getScheduler().runTaskLater(this, new Runnable(){ public void run(){ Player p=e.getPlayer(); if(!p.isOnline()) return; int count=service.notificationCount(p); if(count>0) tell(p,texts.format(p,"market.notifications","&eYou have {count} market notifications. /shop market notices","count",String.valueOf(count))); }},40L); }

    /**
     * Console senders bypass the disabled-command policy; every other sender is checked.
     */
    boolean actionEnabled(CommandSender sender,String action){return sender instanceof ConsoleCommandSender||commandPolicy.enabled(action);}
    void requireAction(CommandSender sender,String action){if(!actionEnabled(sender,action)) throw new IllegalArgumentException("This command/action is disabled by the server administrator: "+action);}    long catalogRevision(){return catalogRevision;} long catalogEditRevision(){return catalogEditRevision;}
    /**
     * Invalidates for everyone: bumps catalogRevision, drops all baskets, Bedrock sessions and
     * pending inputs, and closes any open shop or editor inventory. The null checks let it run
     * before those components exist.
     */
    public void invalidateViews(){catalogRevision++; baskets.clear(); if(bedrock!=null)bedrock.sessions.clear(); if(inputs!=null)inputs.clear(); for(Player player:onlinePlayers()) if(player.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenus.Menu || player.getOpenInventory().getTopInventory().getHolder() instanceof CatalogEditor.Menu) player.closeInventory();}
    /**
     * The same cleanup for one player, without bumping the revision or touching other players.
     */
    private void invalidateView(Player player){baskets.remove(player.getUniqueId()); if(inputs!=null)inputs.cancel(player.getUniqueId()); if(bedrock!=null)bedrock.sessions.close(player.getUniqueId()); if(player.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenus.Menu || player.getOpenInventory().getTopInventory().getHolder() instanceof CatalogEditor.Menu) player.closeInventory();}

    private void showHelp(CommandSender sender) {
        String[][] entries={{"shop","/shop - browse"},{"search","/shop search <text>"},{"category","/shop category <name>"},{"deals","/shop deals"},{"buy","/shop buy <id> [amount]"},{"sell","/shop sell <id> [amount]"},{"sellhand","/shop sellhand [amount]"},{"sellall","/shop sellall [confirm]"},{"balance","/shop balance"},{"pay","/shop pay <online player> <amount>"},{"market","/shop market [page]"},{"market.list","/shop market list <amount> <total price>"},{"market.buy","/shop market buy <id> confirm"},{"market.cancel","/shop market cancel <id> confirm"},{"market.claim","/shop market claim - reclaim expired listings and seller earnings"},{"market.notices","/shop market notices"},{"language","/shop language <en|fr|auto>"},{"admin.command","/shop admin command [enable|disable <path>]"},{"admin.manage","/shop admin manage [action] - optional management modules"},{"admin.manage.stock","/shop admin manage stock|restock|reset-demand [product]"},{"admin.manage.stats","/shop admin manage stats|report [product]"},{"admin.panel","/shop admin panel - management dashboard"},{"admin.editor","/shop admin editor - edit the catalog in game"},{"admin.diagnose","/shop admin diagnose - catalog and ledger diagnostics"},{"admin.backup","/shop admin backup - ledger backup"},{"admin.duplicate","/shop admin duplicate <source> <new-id>"},{"admin.rename","/shop admin rename <id> <name>"},{"admin.category","/shop admin category <id> <category>"},{"admin.reload","/shop admin reload"},{"admin.add","/shop admin add <id> <buy> <sell> [category]"},{"admin.remove","/shop admin remove <id>"},{"admin.price","/shop admin price <id> <buy> <sell>"},{"admin.stock","/shop admin stock <id> <quantity>"},{"admin.balance","/shop admin balance <online player|uuid> <amount>"},{"admin.history","/shop admin history [filter] [lines] or csv [filter]"},{"admin.export","/shop admin export"},{"admin.recovery","/shop admin recovery [commit|abort] confirm"}};
        // Each entry's key is its policy path; admin entries also need the admin permission for
        // that key. Personal and analytics commands are listed only when their module is enabled.
        for(String[] entry:entries) if(actionEnabled(sender,entry[0]) && (!entry[0].startsWith("admin.") || hasAdmin(sender,entry[0]))) tell(sender,"&e"+entry[1]); if(management.enabled("personal")) for(String a:Arrays.asList("favorite","favorites","recent","sort")) if(actionEnabled(sender,a)) tell(sender,"&e/shop "+a+(a.equals("favorite")?" <product>":a.equals("sort")?" <catalog|name|price>":"")); if(management.enabled("analytics") && actionEnabled(sender,"stats")) tell(sender,"&e/shop stats");
    }

    @EventHandler(ignoreCancelled = true)
    public void signCreate(SignChangeEvent e) {
        // Only signs whose first line is [ushop], in any letter case, are handled.
        if (!e.getLine(0).equalsIgnoreCase("[ushop]")) return;
        if (!hasAdmin(e.getPlayer(), "sign")) {
            e.setCancelled(true); tell(e.getPlayer(), "&cOnly administrators can create shop signs."); return;
        }
        try {
            // An optional product id on the second line must exist; an empty line means the sign
            // opens the whole catalog.
            if (!e.getLine(1).isEmpty()) product(e.getLine(1));
            // The coloured header written here is the exact text signUse matches.
            e.setLine(0, color("&6[UShop]")); e.setLine(2, "Right-click to shop");
        } catch (Exception ex) { e.setCancelled(true); failure(e.getPlayer(), ex); }
    }

    @EventHandler(ignoreCancelled = true)
    public void signUse(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null
                || !(e.getClickedBlock().getState() instanceof Sign)) return;
        Sign sign = (Sign) e.getClickedBlock().getState();
        // Reacts only to the exact coloured header written by signCreate, so a sign whose first
        // line is plain "[UShop]" is ignored.
        if (!sign.getLine(0).equals(color("&6[UShop]"))) return;
        // Cancelled so the click's default handling does not also run.
        e.setCancelled(true);
        try {
            // An empty product line opens the catalog; otherwise a purchase confirmation for one
            // item opens.
            if (sign.getLine(1).isEmpty()) menus.browse(e.getPlayer(), "", 0);
            else menus.confirm(e.getPlayer(), product(sign.getLine(1)), 1, true);
        } catch (Exception ex) { failure(e.getPlayer(), ex); }
    }
}
