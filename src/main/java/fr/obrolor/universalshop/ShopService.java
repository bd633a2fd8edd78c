/*
 * Runs player trading against a YAML state: shop buys and sells priced by demand, wallet payments,
 * admin balance sets, a player market with listings, purchases, cancellations and claims, market
 * notices, and bulk inventory sales. Mutating operations run the guards in allowed (most also run
 * cooldown), copy the live state with store.copy, write every change into that copy, and pass it
 * to execute or store.save, so the live state only changes when the store accepts the copy.
 * Balances come from the external economy when economy.external() is true, otherwise from the
 * wallets section of the state. The busy flag, set around each commit phase and checked by allowed
 * and setBalance, rejects a transaction started while another is in progress.
 */
package fr.obrolor.universalshop;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ShopService {
    final UniversalShop plugin;
    final Store store;
    final Economy economy;
    /**
     * True only while a commit phase runs. allowed and setBalance refuse work while it is set, so
     * a listener called during a transaction cannot start another one through this service.
     */
    private boolean busy;
    /**
     * Maps a player id to the System.nanoTime of their last completed transaction, read by
     * cooldown. Entries are removed only through forget, and the map lives in memory only.
     */
    private final Map<UUID, Long> lastTrade = new HashMap<>();

    public ShopService(UniversalShop plugin, Store store, Economy economy) { this.plugin = plugin; this.store = store; this.economy = economy; }
    /**
     * Without an external economy the balance is read from the live state, not from a pending
     * copy.
     */
    public long balance(Player p) throws Exception { return economy.external() ? economy.balance(p) : balance(store.state(), p.getUniqueId()); }
    /**
     * A missing wallet key yields plugin.startingBalance, so a new player has that amount without
     * any write.
     */
    long balance(YamlConfiguration y, UUID id) { return y.getLong("wallets." + id, plugin.startingBalance); }
    /**
     * A negative amount debits the wallet. The write goes to y, not to the live state.
     */
    void wallet(YamlConfiguration y, UUID id, long amount) { y.set("wallets." + id, Money.add(balance(y, id), amount)); }
    /**
     * After this the player's next transaction is not throttled by cooldown.
     */
    public void forget(UUID id) { lastTrade.remove(id); }

    /**
     * Shared guard for every player action. Checks run in order and the first failing rule throws:
     * IllegalStateException for server-side conditions (wrong thread, busy, store blocked),
     * IllegalArgumentException for player-side ones.
     */
    public void allowed(Player p) {
        plugin.requireAction(p, "shop");
        // State reads and the busy flag use no synchronization, so all work is confined to the
        // server thread.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Shop operations must run on the main server thread.");
        if (busy) throw new IllegalStateException("Another transaction is in progress.");
        if (store.blocked()) throw new IllegalStateException("Trading is locked pending administrator recovery.");
        if (!p.hasPermission("universalshop.use")) throw new IllegalArgumentException("You do not have permission to use the shop.");
        if (plugin.getConfig().getStringList("disabled-worlds").contains(p.getWorld().getName())) throw new IllegalArgumentException("Shops are disabled in this world.");
        if (p.getGameMode() == GameMode.CREATIVE) throw new IllegalArgumentException("Switch out of Creative mode before trading.");
    }

    /**
     * Compares elapsed nanoTime with cooldown-milliseconds converted to nanoseconds; with the
     * default 350 ms the threshold is 350,000,000 ns. A player with no recorded trade passes, and
     * nanoTime is unaffected by wall-clock changes.
     */
    private void cooldown(Player p) {
        Long last = lastTrade.get(p.getUniqueId());
        if (last != null && System.nanoTime() - last < plugin.getConfig().getLong("cooldown-milliseconds", 350) * 1_000_000L)
            throw new IllegalArgumentException("Please wait before making another transaction.");
    }

    /**
     * Returns the ids of rotating products chosen for the current period, or an empty set when
     * rotation is disabled. Rotation.pick receives the configured seed, the period number from
     * rotationEpoch and the count (default 3).
     */
    public Set<String> deals() {
        if (!plugin.getConfig().getBoolean("rotation.enabled", true)) return Collections.emptySet();
        List<String> ids = new ArrayList<>();
        for (Product p : plugin.products.values()) if (p.rotating) ids.add(p.id);
        return Rotation.pick(ids, plugin.getConfig().getString("rotation.seed", "survival-market"), rotationEpoch(), plugin.getConfig().getInt("rotation.count", 3));
    }
    /**
     * Counts whole rotation periods since the Unix epoch. With the default 168 hours a period is
     * 604,800,000 ms, so at 1,209,600,000 ms the epoch is 2.
     */
    long rotationEpoch() { return System.currentTimeMillis() / (plugin.getConfig().getLong("rotation.period-hours", 168) * 3_600_000L); }
    /**
     * Start of the following period: (epoch + 1) times the period length; at epoch 2 with the
     * default that is 1,814,400,000 ms.
     */
    public Instant nextRotation() { return Instant.ofEpochMilli((rotationEpoch() + 1) * plugin.getConfig().getLong("rotation.period-hours", 168) * 3_600_000L); }
    /**
     * Visible only when all three hold: the player has the product's permission or it has none,
     * the player's world is listed or none are, and a rotation-only product is among the current
     * deals.
     */
    public boolean visible(Player p, Product product) {
        return (product.permission.isEmpty() || p.hasPermission(product.permission))
            && (product.worlds.isEmpty() || product.worlds.contains(p.getWorld().getName()))
            && (!product.rotationOnly || deals().contains(product.id));
    }

    /**
     * Root key for per-product stock, restock window and demand in the state.
     */
    private String path(Product p) { return "products." + p.id; }

    /**
     * Negative configured stock means unlimited and returns -1. With restocking, a stored window
     * number that is missing or differs from the current restockHours window means the product has
     * refilled to p.stock. Otherwise the stored stock is clamped to 0..p.stock, and a missing
     * value means full. Example: stock 64, stored stock 10 and a stored window one behind the
     * current one gives 64.
     */
    long stock(Product p, YamlConfiguration y) {
        if (p.stock < 0) return -1;
        if (p.restockHours > 0) { long window = System.currentTimeMillis() / (p.restockHours * 3_600_000L);
            if (y.getLong(path(p) + ".restock", -1) != window) return p.stock; }
        return Math.max(0, Math.min(p.stock, y.getLong(path(p) + ".stock", p.stock)));
    }
    /**
     * Reads the live state, not a pending copy.
     */
    public long stock(Product p) { return stock(p, store.state()); }
    /**
     * Passes stored demand and its update time to Demand.decayed with decayHours; when no update
     * time is stored, now is used, so the elapsed time is zero.
     */
    long demand(Product product) {
        return Demand.decayed(store.state().getLong(path(product) + ".demand", 0), store.state().getLong(path(product) + ".demand-updated", System.currentTimeMillis()), System.currentTimeMillis(), product.decayHours);
    }

    /**
     * Returns how many more units the player may trade today, or -1 when no limit applies. Units
     * already recorded under limits.<uuid> count only when the stored day equals today's UTC date,
     * so counts reset at UTC midnight. Example: dailyBuy 64 with 40 bought today gives 24; with
     * yesterday's date stored it gives 64. A global product-rules limit, computed the same way, is
     * combined by taking the smaller value.
     */
    public int remainingLimit(Player player, Product product, boolean buy) {
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        String base = "limits." + player.getUniqueId();
        long personal = buy ? product.dailyBuy : product.dailySell;
        long limit = personal > 0 ? Math.max(0, personal - (day.equals(store.state().getString(base + ".day")) ? store.state().getLong(base + "." + product.id + (buy ? ".buy" : ".sell")) : 0)) : Long.MAX_VALUE;
        if (plugin.management.enabled("product-rules")) {
            String rule = "management.product-rules.entries." + product.id;
            long global = plugin.getConfig().getLong(rule + (buy ? ".global-daily-buy" : ".global-daily-sell"), 0);
            String key = "management.global." + product.id;
            if (global > 0) limit = Math.min(limit, Math.max(0, global - (day.equals(store.state().getString(key + ".date")) ? store.state().getLong(key + (buy ? ".buy" : ".sell")) : 0)));
        }
        // Long.MAX_VALUE marks no limit; a real limit is capped to int range.
        return limit == Long.MAX_VALUE ? -1 : (int) Math.min(Integer.MAX_VALUE, limit);
    }

    /**
     * Returns the largest quantity the player can trade now, or 0 when a rule forbids it; allowed
     * still throws for its own failures. The ceiling shrinks step by step: transaction size, order
     * rules, daily limits, stock, inventory room or held count, then money through a search over
     * quote.
     */
    public int maxQuantity(Player player, Product product, boolean buy) throws Exception {
        allowed(player);
        // Failed permission, action, visibility, opening-hours, direction or sellability rules
        // give 0 instead of an exception; a negative buy or sell price marks that direction as
        // unavailable.
        if (!player.hasPermission(buy ? "universalshop.buy" : "universalshop.sell") || !plugin.actionEnabled(player, buy ? "buy" : "sell") || !visible(player, product)
            || (buy ? product.buy : product.sell) < 0 || !plugin.management.policy.open(Instant.now()) || !plugin.management.policy.direction(product.id, product.category, buy)
            || (!buy && !plugin.management.sellable(product))) return 0;
        // Command products are limited to one per transaction, item products to
        // max-transaction-items (default 2304).
        int result = product.commands.isEmpty() ? plugin.getConfig().getInt("max-transaction-items", 2304) : 1;
        int min = 1;
        if (plugin.management.enabled("product-rules")) {
            String rule = "management.product-rules.entries." + product.id;
            min = plugin.getConfig().getInt(rule + ".min-order", 1);
            result = Math.min(result, plugin.getConfig().getInt(rule + ".max-order", 2304));
            long cd = plugin.getConfig().getLong(rule + ".cooldown-seconds", 0) * 1000L;
            if (cd > 0) {
                String last = "management.cooldowns." + player.getUniqueId() + "." + product.id;
                // A product-rules cooldown blocks the product until cooldown-seconds have passed
                // since the time stored under management.cooldowns for this player and product.
                if (store.state().contains(last) && System.currentTimeMillis() - store.state().getLong(last) < cd) return 0;
            }
        }
        int limit = remainingLimit(player, product, buy);
        if (limit >= 0) result = Math.min(result, limit);
        // One snapshot feeds both the room and the count checks below.
        ItemStack[] snapshot = Inventories.snapshot(player);
        // Unlimited stock (-1) fails the >= 0 test and adds no cap.
        if (buy && stock(product) >= 0) result = (int) Math.min(result, stock(product));
        if (!product.commands.isEmpty()) result = Math.min(result, 1);
        else if (buy) {
            long stock = stock(product);
            // For item purchases the quantity is also capped by the room the snapshot has for
            // product.item; that cap applies whether or not stock is limited.
            if (stock >= 0) result = (int) Math.min(result, stock); result = Math.min(result, Inventories.capacity(snapshot, product.item));
        } else result = Math.min(result, Inventories.count(snapshot, product.item));
        // Buying is bounded by the balance; selling is bounded by how much the internal wallet can
        // still take below Money.MAX, or by Money.MAX itself with an external economy.
        long money = buy ? balance(player) : (economy.external() ? Money.MAX : Money.MAX - balance(player));
        if (plugin.management.enabled("budgets")) {
            String base = "management.daily." + player.getUniqueId();
            // The raw config value goes through Money.parse; 0 or absent disables the budget. Only
            // the part not yet used on today's UTC date is available.
            long budget = Money.parse(String.valueOf(plugin.getConfig().get(buy ? "management.budgets.daily-spend" : "management.budgets.daily-earn", 0)));
            if (budget > 0) { String day = LocalDate.now(ZoneOffset.UTC).toString(); long used = day.equals(store.state().getString(base + ".date")) ? store.state().getLong(base + (buy ? ".spent" : ".earned")) : 0; money = Math.min(money, Math.max(0, budget - used)); }
        }
        // Binary search for the largest quantity whose quote fits the available money.
        int low = 0, high = Math.max(0, result);
        while (low < high) { int mid = low + (high - low + 1) / 2;
            // mid rounds up so low advances whenever the quote fits, and a quote that throws
            // counts as unaffordable; the search relies on quote growing with quantity. Example:
            // ceiling 10 and money for 7: mids 5 (fits), 8 (no), 6 (fits), 7 (fits) end at 7.
            try { if (quote(player, product, mid, buy) <= money) low = mid; else high = mid - 1; }
            catch (ArithmeticException | IllegalArgumentException e) { high = mid - 1; } }
        // A fitting quantity below min-order is reported as 0.
        return low < min ? 0 : low;
    }

    /**
     * Permission discounts are read in percent, and the rotation and promotion fractions from
     * plugin.percent are multiplied by 100 to match. The maximum is divided by 100, then compared
     * with the management discount. Example: a permission worth 10 and a 0.15 rotation fraction
     * give max(10, 15) / 100 = 0.15.
     */
    private double discount(Player p, Product product) {
        double value = 0;
        ConfigurationSection permissions = plugin.getConfig().getConfigurationSection("permission-discounts");
        // getValues(true) walks nested keys, so nested sections yield full dotted paths;
        // intermediate sections and other non-numeric values are skipped.
        if (permissions != null) for (Map.Entry<String, Object> e : permissions.getValues(true).entrySet())
            if (e.getValue() instanceof Number && p.hasPermission(e.getKey())) value = Math.max(value, ((Number) e.getValue()).doubleValue());
        if (deals().contains(product.id)) value = Math.max(value, plugin.percent("rotation.discount-percent") * 100);
        String start = plugin.getConfig().getString("promotion.starts", ""), end = plugin.getConfig().getString("promotion.ends", "");
        // The promotion applies from starts inclusive to ends exclusive; Instant.parse throws if
        // either is not an ISO-8601 instant.
        if (!start.isEmpty() && !end.isEmpty()) { Instant now = Instant.now(); if (!now.isBefore(Instant.parse(start)) && now.isBefore(Instant.parse(end))) value = Math.max(value, plugin.percent("promotion.discount-percent") * 100); }
        return Math.max(value / 100, plugin.management.discount(p, product));
    }

    /**
     * Checks quantity against the same max-transaction-items bound as maxQuantity, then passes the
     * decayed demand, the discount fraction and the buy or sell tax to Pricing.quote. Its
     * IllegalArgumentException is what maxQuantity's search treats as unaffordable.
     */
    public long quote(Player p, Product product, int quantity, boolean buy) {
        if (quantity < 1 || quantity > plugin.getConfig().getInt("max-transaction-items", 2304)) throw new IllegalArgumentException("Invalid quantity.");
        if (!product.commands.isEmpty() && quantity != 1) throw new IllegalArgumentException("Services can only be purchased one at a time.");
        return Pricing.quote(product.buy, product.sell, demand(product), quantity, buy, product.step, product.min, product.max, discount(p, product), plugin.percent(buy ? "buy-tax-percent" : "sell-tax-percent"));
    }

    /**
     * Runs one shop buy or sell: validates, builds every change in a copy of the state, then
     * commits through execute with busy set. A non-null expected must equal the fresh quote, so
     * the player pays what they confirmed. A throw before execute leaves the live state untouched,
     * because only next was changed.
     */
    public void trade(Player p, Product product, int quantity, boolean buy, Long expected) throws Exception {
        plugin.requireAction(p, buy ? "buy" : "sell"); allowed(p); cooldown(p);
        if (!p.hasPermission(buy ? "universalshop.buy" : "universalshop.sell")) throw new IllegalArgumentException("You do not have permission for this transaction.");
        if (!visible(p, product)) throw new IllegalArgumentException("This product is not available to you here.");
        long amount = quote(p, product, quantity, buy);
        if (expected != null && amount != expected) throw new IllegalArgumentException("The price changed. Review a fresh quote before confirming.");
        // With an external economy this is a pre-check; the provider can still decline inside
        // execute.
        if (buy && balance(p) < amount) throw new IllegalArgumentException("You do not have enough money.");
        long availableStock = stock(product);
        // Sells skip the stock check; sold units are added back later, capped at p.stock.
        if (buy && availableStock >= 0 && availableStock < quantity) throw new IllegalArgumentException("This product is out of stock.");
        YamlConfiguration next = store.copy();
        // Management records go into the same copy, so they commit or vanish with the trade.
        plugin.management.record(next, p, product, quantity, amount, buy);
        String day = LocalDate.now(ZoneOffset.UTC).toString(), limitBase = "limits." + p.getUniqueId();
        // On the first trade of a UTC day the player's whole limits section is cleared before the
        // new day is stamped, so counts for every product reset together.
        if (!day.equals(next.getString(limitBase + ".day"))) { next.set(limitBase, null); next.set(limitBase + ".day", day); }
        String key = limitBase + "." + product.id + (buy ? ".buy" : ".sell");
        long tradedToday = next.getLong(key, 0), personalLimit = buy ? product.dailyBuy : product.dailySell;
        // Example: dailyBuy 64, 60 traded today, quantity 5: 65 > 64, so it is rejected.
        if (personalLimit > 0 && tradedToday + quantity > personalLimit) throw new IllegalArgumentException("Your daily limit for this product has been reached.");
        next.set(key, Math.addExact(tradedToday, quantity));
        // Buying subtracts from stock; selling refills without going above p.stock. Writing the
        // current restock window makes stock() read this stored value instead of treating the
        // product as refilled.
        if (availableStock >= 0) { next.set(path(product) + ".stock", buy ? availableStock - quantity : Math.min(product.stock, availableStock + quantity));
            if (product.restockHours > 0) next.set(path(product) + ".restock", System.currentTimeMillis() / (product.restockHours * 3_600_000L)); }
        // Buying raises and selling lowers demand from its decayed value, and resetting
        // demand-updated makes the next decay count from now; addExact throws instead of wrapping.
        next.set(path(product) + ".demand", Math.addExact(demand(product), buy ? quantity : -quantity));
        next.set(path(product) + ".demand-updated", System.currentTimeMillis());
        // Internal wallets change in the copy; external balances change only inside execute.
        if (!economy.external()) wallet(next, p.getUniqueId(), buy ? -amount : amount);
        // busy covers the event call and the commit, so a ShopTradeEvent listener cannot start a
        // nested transaction here.
        busy = true;
        try {
            ShopTradeEvent event = new ShopTradeEvent(p, product.id, quantity, buy, amount);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) throw new IllegalArgumentException("This transaction was cancelled by a server rule.");
            // after is the inventory expected once items are added or removed; service products
            // leave it equal to before.
            ItemStack[] before = Inventories.snapshot(p), after = product.commands.isEmpty() ? Inventories.change(before, product.item, buy ? quantity : -quantity) : before;
            execute(p, next, before, after, (buy ? "BUY " : "SELL ") + p.getUniqueId() + " " + product.id + " x" + quantity + " cents=" + amount, amount, buy, product.commands);
            // The cooldown stamp is written only after a successful commit.
            lastTrade.put(p.getUniqueId(), System.nanoTime());
        } finally { busy = false; }
        // Post-trade hooks and the message run after busy is cleared.
        plugin.management.afterTrade(product);
        plugin.message(p, "success", "quantity", String.valueOf(quantity), "product", product.name, "price", plugin.money(amount));
    }

    /**
     * Commit sequence shared by every inventory-touching operation. store.prepare stages the state
     * with a description and inventory evidence, then the external economy is charged or credited,
     * the inventory is set to after, delivery commands run as console, player data is saved, and
     * only then store.commit makes the change durable. A provider refusal calls store.abort before
     * the inventory changes. A failing delivery command throws before commit.
     */
    private void execute(Player p, YamlConfiguration next, ItemStack[] before, ItemStack[] after, String description, long amount, boolean buy, List<String> commands) throws Exception {
        store.prepare(next, description, Inventories.evidence(p, before, after));
        // A zero amount skips the provider call, so listings and cancellations move no money; !buy
        // matches the credit flag later passed to committed.
        if (amount > 0 && economy.external() && !economy.change(p, amount, !buy)) { store.abort(); throw new IllegalArgumentException("The economy provider declined this transaction."); }
        Inventories.apply(p, after);
        // Replaces {player} and {uuid} and drops a leading slash, since dispatchCommand takes the
        // command without it.
        for (String command : commands) { String cmd = command.replace("{player}", p.getName()).replace("{uuid}", p.getUniqueId().toString()); if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd)) throw new IllegalStateException("A delivery command failed; trading is locked for administrator recovery."); }
        // committed runs after the commit, so nothing it does can undo the transaction.
        p.saveData(); store.commit(); committed(p, description, amount, !buy);
    }

    /**
     * Publishes the committed transaction with the id stored under last-transaction. Listener
     * exceptions are logged rather than thrown, because the state is already durable.
     */
    private void committed(Player player, String description, long amount, boolean credit) {
        try { Bukkit.getPluginManager().callEvent(new ShopTransactionEvent(player.getUniqueId(), store.state().getString("last-transaction"), description, amount, credit)); }
        catch (RuntimeException e) { plugin.getLogger().log(Level.WARNING, "A transaction observer failed after durable commit; the transaction must not be replayed.", e); }
    }

    /**
     * Moves money between internal wallets. Both wallet changes go into one copy written by a
     * single store.save, so the debit and the credit are saved together.
     */
    public void pay(Player sender, Player recipient, long amount) throws Exception {
        plugin.requireAction(sender, "pay"); allowed(sender); cooldown(sender);
        if (economy.external()) throw new IllegalArgumentException("Use your economy provider's payment command in Vault mode.");
        if (!sender.hasPermission("universalshop.pay")) throw new IllegalArgumentException("You do not have permission to send money.");
        // Self-payments and zero or negative amounts are rejected; the recipient is not run
        // through allowed.
        if (sender.equals(recipient) || amount <= 0) throw new IllegalArgumentException("Choose another player and a positive amount.");
        busy = true;
        try { YamlConfiguration next = store.copy(); wallet(next, sender.getUniqueId(), -amount); wallet(next, recipient.getUniqueId(), amount);
            String description = "PAY " + sender.getUniqueId() + " -> " + recipient.getUniqueId() + " cents=" + amount; store.save(next, description);
            lastTrade.put(sender.getUniqueId(), System.nanoTime()); committed(sender, description, amount, false); } finally { busy = false; }
    }

    /**
     * Admin override for internal wallets. It skips allowed and cooldown, so only the busy flag
     * and the 0..Money.MAX range apply.
     */
    public void setBalance(UUID player, long amount) throws Exception {
        if (busy) throw new IllegalStateException("Another transaction is in progress."); if (economy.external()) throw new IllegalArgumentException("Use the Vault provider's balance management commands.");
        if (amount < 0 || amount > Money.MAX) throw new IllegalArgumentException("Invalid amount."); YamlConfiguration next = store.copy(); next.set("wallets." + player, amount);
        store.save(next, "ADMIN BALANCE " + player + " cents=" + amount);
    }

    private void marketAllowed(Player p) { marketAllowed(p, false); }
    /**
     * claim is true for cancelling and claiming, which skip the market.enabled and allow-vault
     * switches, so existing listings and credits stay recoverable while the market is off.
     */
    private void marketAllowed(Player p, boolean claim) {
        allowed(p); cooldown(p);
        if (!claim && (!plugin.getConfig().getBoolean("market.enabled", true) || (economy.external() && !plugin.getConfig().getBoolean("market.allow-vault", true))))
            throw new IllegalArgumentException("The player market is disabled for this economy.");
        if (!p.hasPermission("universalshop.market")) throw new IllegalArgumentException("You do not have permission to use the player market.");
    }

    public String list(Player p, int quantity, long price) throws Exception {
        // Here busy covers the whole preparation, not only the commit.
        plugin.requireAction(p, "market.list"); marketAllowed(p); busy = true; try { return listPrepared(p, quantity, price); } finally { busy = false; }
    }
    private String listPrepared(Player p, int quantity, long price) throws Exception {
        // Quantity must be 1..2304 and price 1..Money.MAX in the smallest money unit, as the
        // cents= descriptions show.
        if (quantity < 1 || quantity > 2304 || price < 1 || price > Money.MAX) throw new IllegalArgumentException("Invalid quantity or listing price.");
        // quantity is not limited to the stack in hand; removal is computed by Inventories.change
        // over the whole snapshot.
        ItemStack selected = p.getItemInHand(); if (selected == null || selected.getType() == Material.AIR) throw new IllegalArgumentException("Hold the item to list.");
        YamlConfiguration next = store.copy(); ConfigurationSection market = next.getConfigurationSection("market");
        // Every stored listing, expired ones included, counts toward max-total-listings.
        if (market != null && market.getKeys(false).size() >= plugin.getConfig().getInt("market.max-total-listings", 10000)) throw new IllegalArgumentException("The player market is full. Reclaim expired listings first.");
        if (price < Money.parse(String.valueOf(plugin.getConfig().get("market.min-price", "0.01")))) throw new IllegalArgumentException("The listing price is below the configured minimum.");
        // Only the player's unexpired listings count toward the per-player cap.
        int owned = 0; if (market != null) for (String id : market.getKeys(false)) if (p.getUniqueId().toString().equals(market.getString(id + ".owner")) && market.getLong(id + ".expires") > System.currentTimeMillis()) owned++;
        if (owned >= plugin.getConfig().getInt("market.max-listings-per-player", 10)) throw new IllegalArgumentException("Cancel an existing listing before creating another.");
        // Ids are the first eight lowercase hex characters of a random UUID, retried until unused;
        // marketTakePrepared accepts exactly this form.
        String id = UUID.randomUUID().toString().substring(0, 8); while (next.contains("market." + id)) id = UUID.randomUUID().toString().substring(0, 8); String base = "market." + id;
        // The stored item is a one-unit template; the quantity is kept separately.
        ItemStack item = selected.clone(); item.setAmount(1); next.set(base + ".owner", p.getUniqueId().toString()); next.set(base + ".seller", p.getName());
        next.set(base + ".item", item); next.set(base + ".quantity", quantity); next.set(base + ".price", price); next.set(base + ".created", System.currentTimeMillis());
        next.set(base + ".expires", System.currentTimeMillis() + plugin.getConfig().getLong("market.listing-hours", 168) * 3_600_000L);
        // The market event fires after the changes are computed but before execute, and a listener
        // can cancel it.
        ItemStack[] before = Inventories.snapshot(p), after = Inventories.change(before, item, -quantity); marketEvent(p, id, p.getUniqueId(), "LIST", quantity, price);
        // The second snapshot makes sure a listener did not change the inventory, which would make
        // before and after stale. Amount 0 means execute makes no economy call.
        if (!Arrays.equals(before, Inventories.snapshot(p))) throw new IllegalArgumentException("Inventory changed during validation."); execute(p, next, before, after, "MARKET LIST " + p.getUniqueId() + " id=" + id, 0, true, Collections.emptyList()); lastTrade.put(p.getUniqueId(), System.nanoTime()); return id;
    }

    /**
     * Buys another player's listing, or, with cancel true, returns one's own listing to its owner.
     */
    public void marketTake(Player p, String id, boolean cancel) throws Exception {
        plugin.requireAction(p, cancel ? "market.cancel" : "market.buy"); marketAllowed(p, cancel); busy = true; try { marketTakePrepared(p, id, cancel); } finally { busy = false; }
    }
    private void marketTakePrepared(Player p, String id, boolean cancel) throws Exception {
        // The id must have the exact form that list generates.
        if (!id.matches("[a-f0-9]{8}")) throw new IllegalArgumentException("Invalid listing ID."); YamlConfiguration next = store.copy(); String base = "market." + id;
        if (!next.contains(base)) throw new IllegalArgumentException("That listing no longer exists."); UUID owner = UUID.fromString(next.getString(base + ".owner"));
        if (cancel && !p.getUniqueId().equals(owner)) throw new IllegalArgumentException("Only the seller can cancel this listing."); if (!cancel && p.getUniqueId().equals(owner)) throw new IllegalArgumentException("Use /shop market cancel to reclaim your own listing.");
        // Expired listings can still be cancelled by their owner but not bought.
        if (!cancel && next.getLong(base + ".expires") <= System.currentTimeMillis()) throw new IllegalArgumentException("This listing has expired.");
        // The buyer pays the full price and the seller receives it scaled by 1 minus the market
        // tax. Example: price 1000 at 5% tax gives proceeds of 950.
        long price = next.getLong(base + ".price"); if (!cancel) { if (balance(p) < price) throw new IllegalArgumentException("You do not have enough money.");
            long proceeds = Money.scaled(price, 1 - plugin.percent("market.tax-percent"), false);
            // With an external economy the proceeds accumulate under market-credits for
            // claimExpired to pay out, while execute charges the buyer because price is passed as
            // the amount.
            if (economy.external()) { String credit = "market-credits." + owner; next.set(credit, Money.add(next.getLong(credit), proceeds)); }
            else { wallet(next, p.getUniqueId(), -price); wallet(next, owner, proceeds); }
            notice(next, owner, "Sold listing " + id + " to " + p.getName() + " for " + plugin.money(proceeds) + (economy.external() ? ". Use /shop market claim to collect your Vault credit." : ".")); }
        // The taker receives the stored template times quantity; deleting the listing from the
        // copy prevents a second take.
        ItemStack[] before = Inventories.snapshot(p), after = Inventories.change(before, next.getItemStack(base + ".item"), next.getInt(base + ".quantity")); next.set(base, null);
        // Quantity is read from the live state because the copy no longer holds the listing.
        marketEvent(p, id, owner, cancel ? "CANCEL" : "BUY", store.state().getInt(base + ".quantity"), price);
        // execute gets buy true, so an external economy is debited the price; a cancellation
        // passes 0 and moves no money.
        if (!Arrays.equals(before, Inventories.snapshot(p))) throw new IllegalArgumentException("Inventory changed during validation."); execute(p, next, before, after, "MARKET " + (cancel ? "CANCEL " : "BUY ") + p.getUniqueId() + " id=" + id + " cents=" + price, cancel ? 0 : price, true, Collections.emptyList()); lastTrade.put(p.getUniqueId(), System.nanoTime());
    }

    /**
     * Any listener cancellation aborts the calling market operation before anything is committed.
     */
    private void marketEvent(Player player, String id, UUID seller, String action, int quantity, long price) {
        ShopMarketEvent event = new ShopMarketEvent(player, id, seller, action, quantity, price); Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) throw new IllegalArgumentException("This market transaction was cancelled by a server rule.");
    }

    public List<String> marketEntries(Player player, String search, String sort, boolean listing) {
        YamlConfiguration y = store.state(); ConfigurationSection market = y.getConfigurationSection("market"); List<String> ids = new ArrayList<>(); if (market == null) return ids;
        String needle = search == null ? "" : search.trim().toLowerCase(Locale.ROOT); boolean expired = needle.equals("@expired"); long now = System.currentTimeMillis();
        for (String id : market.getKeys(false)) { String base = "market." + id; boolean own = player.getUniqueId().toString().equals(y.getString(base + ".owner"));
            boolean didExpire = y.getLong(base + ".expires") <= now; ItemStack item = y.getItemStack(base + ".item"); if (item == null) continue;
            // With @expired, only own expired listings stay; otherwise expired ones are dropped
            // unless listing mode shows own listings of any age.
            if (listing && !own) continue; if (expired ? !own || !didExpire : !listing && didExpire) continue;
            String display = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name();
            String haystack = id + " " + item.getType().name() + " " + display + " " + y.getString(base + ".seller", ""); if (!needle.isEmpty() && !expired && !haystack.toLowerCase(Locale.ROOT).contains(needle)) continue;
            ids.add(id); }
        // Unknown sort names fall back to newest first by created time, or expires where created
        // is missing; ties break on id, so the order is repeatable.
        String order = sort == null ? "newest" : sort.toLowerCase(Locale.ROOT); Collections.sort(ids, (a, b) -> { String am = "market." + a, bm = "market." + b; int c;
            // Unit prices are compared by cross-multiplying each price with the other quantity in
            // BigDecimal, with no division and no overflow. Example: 100 for 4 against 30 for 1
            // gives 100 against 120, so the first is cheaper.
            if (order.equals("price")) c = Long.compare(y.getLong(am + ".price"), y.getLong(bm + ".price"));
            else if (order.equals("unit-price")) c = BigDecimal.valueOf(y.getLong(am + ".price")).multiply(BigDecimal.valueOf(Math.max(1, y.getInt(bm + ".quantity")))).compareTo(BigDecimal.valueOf(y.getLong(bm + ".price")).multiply(BigDecimal.valueOf(Math.max(1, y.getInt(am + ".quantity")))));
            else if (order.equals("name")) c = marketName(y, am).compareToIgnoreCase(marketName(y, bm));
            else if (order.equals("seller")) c = y.getString(am + ".seller", "").compareToIgnoreCase(y.getString(bm + ".seller", ""));
            else c = Long.compare(y.getLong(bm + ".created", y.getLong(bm + ".expires")), y.getLong(am + ".created", y.getLong(am + ".expires")));
            return c == 0 ? a.compareTo(b) : c; });
        return ids;
    }
    /**
     * Display name when present, otherwise the material name; used by the name sort.
     */
    private String marketName(YamlConfiguration y, String base) { ItemStack item = y.getItemStack(base + ".item"); return item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().name(); }
    /**
     * Credit owed from market sales made under an external economy, 0 if none.
     */
    public long pendingMarketCredit(Player player) { return store.state().getLong("market-credits." + player.getUniqueId(), 0); }
    /**
     * Pays out pending market credit as its own committed transaction, then returns as many of the
     * player's expired listings as fit, newest first, in a second transaction. Returns the number
     * of listings reclaimed.
     */
    public int claimExpired(Player player) throws Exception {
        plugin.requireAction(player, "market.claim"); marketAllowed(player, true); busy = true; try {
        long credit = pendingMarketCredit(player);
        // Credit is only created under an external economy, so it cannot be paid into internal
        // wallets.
        if (credit > 0) { if (!economy.external()) throw new IllegalStateException("Pending Vault credit requires the original economy provider.");
            YamlConfiguration next = store.copy(); next.set("market-credits." + player.getUniqueId(), null); ItemStack[] snapshot = Inventories.snapshot(player);
            // before and after are the same snapshot, so the only effects are the provider credit
            // (buy false) and clearing the credit key.
            execute(player, next, snapshot, snapshot, "MARKET CREDIT " + player.getUniqueId() + " cents=" + credit, credit, false, Collections.emptyList()); plugin.tell(player, "&aCollected marketplace credit: " + plugin.money(credit)); }
        // A fresh copy is taken because the credit transaction is already in the live state.
        YamlConfiguration next = store.copy(); ItemStack[] before = Inventories.snapshot(player), after = before; List<String> claimed = marketEntries(player, "@expired", "newest", true); int count = 0;
        // Listings that do not fit in the inventory are skipped and stay claimable later.
        for (String id : claimed) { String base = "market." + id; ItemStack[] changed; try { changed = Inventories.change(after, next.getItemStack(base + ".item"), next.getInt(base + ".quantity")); } catch (IllegalArgumentException full) { continue; }
            // after builds up across accepted listings, so each later listing is checked against
            // the room earlier ones already took.
            marketEvent(player, id, player.getUniqueId(), "CANCEL", next.getInt(base + ".quantity"), next.getLong(base + ".price")); after = changed; next.set(base, null); count++; }
        if (count > 0) { if (!Arrays.equals(before, Inventories.snapshot(player))) throw new IllegalArgumentException("Inventory changed during validation."); execute(player, next, before, after, "MARKET CLAIM " + player.getUniqueId() + " listings=" + count, 0, true, Collections.emptyList()); }
        if (count > 0 || credit > 0) lastTrade.put(player.getUniqueId(), System.nanoTime());
        // Expired listings existed but none fit.
        if (!claimed.isEmpty() && count == 0) plugin.tell(player, "&eMake room in your inventory to reclaim expired listings.");
        return count;
        } finally { busy = false; } }

    /**
     * Appends a timestamped message and keeps at most 100, dropping the oldest first.
     */
    private void notice(YamlConfiguration y, UUID target, String message) { String base = "market-notices." + target; List<String> values = new ArrayList<>(y.getStringList(base)); values.add(Instant.now() + " " + message); while (values.size() > 100) values.remove(0); y.set(base, values); }
    public int notificationCount(Player player) { return store.state().getStringList("market-notices." + player.getUniqueId()).size(); }
    /**
     * Returns the notices and clears them through a saved copy; nothing is written when the list
     * is empty.
     */
    public List<String> consumeNotifications(Player player) throws Exception { plugin.requireAction(player, "market.notices"); allowed(player); List<String> values = new ArrayList<>(store.state().getStringList("market-notices." + player.getUniqueId())); if (!values.isEmpty()) { YamlConfiguration next = store.copy(); next.set("market-notices." + player.getUniqueId(), null); store.save(next, "MARKET NOTICES " + player.getUniqueId() + " read=" + values.size()); } return values; }

    /**
     * Plans a sell-all: visible, sellable item products are ordered by one-unit sell quote,
     * highest first with ties by id, and each takes as many matching items as remain, capped by
     * max-transaction-items and the personal daily sell limit. Items counted for one product are
     * removed from the working snapshot, so later products cannot count them again. The
     * LinkedHashMap keeps that order.
     */
    public Map<String, Integer> sellBasket(Player p) {
        ItemStack[] remaining = Inventories.snapshot(p); Map<String, Integer> result = new LinkedHashMap<>(); List<Product> products = new ArrayList<>();
        for (Product product : plugin.products.values()) if (product.sell >= 0 && visible(p, product) && product.commands.isEmpty() && plugin.management.sellable(product)) products.add(product);
        Collections.sort(products, (a, b) -> { int c = Long.compare(quote(p, b, 1, false), quote(p, a, 1, false)); return c == 0 ? a.id.compareTo(b.id) : c; });
        for (Product product : products) { if (product.sell < 0 || !visible(p, product) || !product.commands.isEmpty() || !plugin.management.sellable(product)) continue; int count = Math.min(Inventories.count(remaining, product.item), plugin.getConfig().getInt("max-transaction-items", 2304));
            // Only the personal daily sell limit applies here, using the same UTC-day rule as
            // remainingLimit.
            String base = "limits." + p.getUniqueId(); long used = LocalDate.now(ZoneOffset.UTC).toString().equals(store.state().getString(base + ".day")) ? store.state().getLong(base + "." + product.id + ".sell", 0) : 0;
            if (product.dailySell > 0) count = (int) Math.min(count, Math.max(0, product.dailySell - used)); if (count > 0) { result.put(product.id, count); remaining = Inventories.change(remaining, product.item, -count); } }
        return result;
    }

    /**
     * Sums per-product quotes with Money.add; each key must resolve through plugin.product.
     */
    public long basketQuote(Player p, Map<String, Integer> basket) { long total = 0; for (Map.Entry<String, Integer> e : basket.entrySet()) total = Money.add(total, quote(p, plugin.product(e.getKey()), e.getValue(), false)); return total; }
    /**
     * Commits a basket previewed through sellBasket and basketQuote. The basket and total must
     * match a freshly computed plan exactly; then every product's bookkeeping goes into one copy,
     * and one execute removes all items and credits the whole total.
     */
    public void sellAll(Player p, Map<String, Integer> basket, long expected) throws Exception {
        plugin.requireAction(p, "sellall"); plugin.requireAction(p, "sell"); allowed(p); cooldown(p);
        if (!p.hasPermission("universalshop.sell")) throw new IllegalArgumentException("You do not have permission to sell.");
        // Map equality compares ids and counts but not order.
        if (basket.isEmpty() || !sellBasket(p).equals(basket)) throw new IllegalArgumentException("Your sellable inventory or limits changed. Preview again.");
        long total = basketQuote(p, basket); if (total != expected) throw new IllegalArgumentException("Prices changed. Preview again."); YamlConfiguration next = store.copy();
        ItemStack[] before = Inventories.snapshot(p), after = before; String day = LocalDate.now(ZoneOffset.UTC).toString(), base = "limits." + p.getUniqueId();
        if (!day.equals(next.getString(base + ".day"))) { next.set(base, null); next.set(base + ".day", day); } busy = true;
        try { for (Map.Entry<String, Integer> e : basket.entrySet()) { Product product = plugin.product(e.getKey()); int count = e.getValue();
            // Each product fires its own ShopTradeEvent, and one cancellation aborts the whole
            // sale because nothing has been committed yet.
            plugin.management.record(next, p, product, count, quote(p, product, count, false), false);
            ShopTradeEvent event = new ShopTradeEvent(p, product.id, count, false, quote(p, product, count, false)); Bukkit.getPluginManager().callEvent(event); if (event.isCancelled()) throw new IllegalArgumentException("A server rule cancelled the inventory sale.");
            after = Inventories.change(after, product.item, -count); String key = base + "." + product.id + ".sell"; next.set(key, Math.addExact(next.getLong(key, 0), count));
            // Stock and demand are read from the live state and written to the copy, product by
            // product.
            long available = stock(product); if (available >= 0) { next.set(path(product) + ".stock", Math.min(product.stock, available + count)); if (product.restockHours > 0) next.set(path(product) + ".restock", System.currentTimeMillis() / (product.restockHours * 3_600_000L)); }
            next.set(path(product) + ".demand", Math.subtractExact(demand(product), count)); next.set(path(product) + ".demand-updated", System.currentTimeMillis()); }
            // Internal wallets receive the whole total at once; an external economy is credited in
            // execute (buy false).
            if (!economy.external()) wallet(next, p.getUniqueId(), total); if (!Arrays.equals(before, Inventories.snapshot(p))) throw new IllegalArgumentException("Inventory changed during validation.");
            execute(p, next, before, after, "SELL ALL " + p.getUniqueId() + " " + basket + " cents=" + total, total, false, Collections.emptyList()); lastTrade.put(p.getUniqueId(), System.nanoTime()); } finally { busy = false; }
        // Post-trade hooks run for each sold product after busy is cleared.
        plugin.tell(p, "&aInventory sale complete: " + plugin.money(total)); for (String id : basket.keySet()) plugin.management.afterTrade(plugin.product(id));
    }
}
