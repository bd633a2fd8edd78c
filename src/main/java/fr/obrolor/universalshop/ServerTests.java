/*
 * Runs end-to-end checks of the shop plugin against a running server, started from the console
 * with a phase argument. run dispatches on that phase. "bedrock" runs one step of a Bedrock-client
 * scenario per call, and "protocol" writes the server's packet ids to protocol.json. "self" drives
 * the ledger Store through a crash and recovery, and "restart" checks what an earlier run left
 * behind. Any other phase schedules the full live sequence: management, edgeCases, core trades and
 * menus, then panel and editorFlow through delayed scheduler tasks, ending in fixture for the
 * restart phase. check and rejects share the checks counter and throw AssertionError on failure.
 */
package fr.obrolor.universalshop;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Command, service, GUI and persistence checks run on a live server.
 */
final class ServerTests {
    /**
     * Plugin whose services, menus, store, configuration and catalog the checks drive and inspect
     * directly; tests change its public fields such as management and layouts and put them back
     * afterwards.
     */
    private final UniversalShop p;
    /**
     * Count of passed checks and expected rejections; it only grows, so each PASS line reports the
     * total counted by this instance so far.
     */
    private int checks;

    ServerTests(UniversalShop plugin) {
        p = plugin;
    }

    /**
     * Counts a passing condition; a failing one throws AssertionError carrying the label, which
     * propagates up to the TEST FAIL logging and stops the rest of that sequence.
     */
    private void check(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
        checks++;
    }

    /**
     * Expects the action to refuse with IllegalArgumentException or IllegalStateException, either
     * of which counts as a pass. Any other exception passes straight through to the caller, and a
     * normal return is a failure, so a refused operation must signal refusal by one of those two
     * types.
     */
    private void rejects(Checked action, String label) throws Exception {
        try {
            action.run();
        } catch (IllegalArgumentException | IllegalStateException expected) {
            checks++;
            return;
        }
        throw new AssertionError("Expected rejection: " + label);
    }

    /**
     * Entry point for a console test command, with args[1] choosing the phase. Everything after
     * the console check runs inside a try whose catch logs any Throwable as TEST FAIL, so failures
     * appear in the log rather than going back to the command handler.
     */
    void run(CommandSender sender, String[] args) {
        // This refusal sits outside the try, so it is thrown to the caller instead of being
        // logged.
        if (!(sender instanceof ConsoleCommandSender)) throw new IllegalArgumentException("Tests require the console.");
        try {
            if (args.length < 2) throw new IllegalArgumentException("Test phase required.");
            // The Bedrock scenario spans several console calls. args[2] names one phase, and
            // between calls the Bedrock client acts on whatever menu the previous phase opened.
            // Phases must run as start, bought, sold, finish, panel, since each checks the
            // client's actions since the last one. A missing args[2] raises an index exception
            // that ends up logged as TEST FAIL.
            if (args[1].equals("bedrock")) {
                // The Bedrock client must be online under this exact name and the bedrock service
                // must recognise its connection.
                Player bedrockPlayer = Bukkit.getPlayerExact(".ShopBedrock");
                check(bedrockPlayer != null, "Bedrock network client logged in");
                check(p.bedrock.available(bedrockPlayer), "Real Geyser API detects Bedrock connection");
                Product stone = p.product("stone");
                String phase = args[2];
                if (phase.equals("start")) {
                    // Turns on the personal and analytics modules and rebuilds ShopManagement; the
                    // later phases need favorites, recent purchases and purchase statistics.
                    p.getConfig().set("management.personal.enabled", true);
                    p.getConfig().set("management.analytics.enabled", true);
                    p.management = new ShopManagement(p);
                    bedrockPlayer.getInventory().clear();
                    // Funds the client through the admin balance command; with stone at 200, the
                    // bought phase expects 10_000 - 200 = 9_800, so this 100 becomes 10_000 in
                    // cents.
                    p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "balance", bedrockPlayer.getName(), "100"});
                    p.menus.browse(bedrockPlayer, "stone", 0);
                } else if (phase.equals("bought")) {
                    // Expects the client to have bought exactly one stone and marked it a
                    // favorite: one item, a balance of 9_800, one favorite, stone first in the
                    // recent list and a bought counter of 1.
                    check(Inventories.count(Inventories.snapshot(bedrockPlayer), stone.item) == 1, "Bedrock purchase delivered once");
                    check(p.service.balance(bedrockPlayer) == 9_800L, "Bedrock purchase charged once");
                    check(p.management.catalog(bedrockPlayer, "@favorites").size() == 1, "Bedrock favorite saved");
                    check(p.management.catalog(bedrockPlayer, "@recent").get(0).id.equals("stone"), "Bedrock recent purchase");
                    check(p.store.state().getLong("management.stats.products.stone.bought") == 1L, "Bedrock purchase analytics");
                    // Opens the sell confirmation (last argument false) for one stone for the
                    // client to confirm before the sold phase.
                    p.menus.confirm(bedrockPlayer, stone, 1, false);
                } else if (phase.equals("sold")) {
                    // One stone sold back at 50 takes 9_800 to 9_850. Buying is then disabled and
                    // a direct buy confirmation must be refused, and the browse menu is reopened
                    // so the client tries to buy while buying is disabled.
                    check(Inventories.count(Inventories.snapshot(bedrockPlayer), stone.item) == 0, "Bedrock sale removed item");
                    check(p.service.balance(bedrockPlayer) == 9_850L, "Bedrock sale credited once");
                    p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "command", "disable", "buy"});
                    rejects(() -> p.menus.confirm(bedrockPlayer, stone, 1, true), "Disabled Bedrock buy");
                    p.menus.browse(bedrockPlayer, "stone", 0);
                } else if (phase.equals("finish")) {
                    // A balance still at 9_850 shows that the client's attempt under the disabled
                    // action did nothing. Buying is re-enabled and the client is made operator so
                    // it can open the admin panel and switch analytics off from the form.
                    check(p.service.balance(bedrockPlayer) == 9_850L, "Disabled action leaves balance unchanged");
                    p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "command", "enable", "buy"});
                    bedrockPlayer.setOp(true);
                    p.menus.adminPanel(bedrockPlayer);
                } else if (phase.equals("panel")) {
                    // Analytics must now be off through the client's form; operator status is
                    // removed again.
                    check(!p.management.enabled("analytics"), "Bedrock administrator toggled module through native form");
                    bedrockPlayer.setOp(false);
                } else throw new IllegalArgumentException("Unknown Bedrock phase");
                // Each successful phase logs its own PASS line with the running check count.
                p.getLogger().info("BEDROCK PASS phase=" + phase + " checks=" + checks);
                return;
            }
            // protocol writes its file and logs readiness itself; it counts no checks.
            if (args[1].equals("protocol")) {
                protocol();
                return;
            }
            // Offline ledger checks that need no connected players.
            if (args[1].equals("self")) {
                self();
                p.getLogger().info("SELFTEST PASS checks=" + checks);
                return;
            }
            // The remaining phases need two Java clients connected under these exact names: actor
            // performs most actions, and target is the second party for payments, the marketplace
            // and shared limits.
            Player actor = Bukkit.getPlayerExact("ShopTester");
            Player target = Bukkit.getPlayerExact("ShopBuyer");
            check(actor != null && target != null, "Both network clients must be logged in.");
            // Checks the state left by fixture, or by the end of vault, in the run before the
            // server restarted.
            if (args[1].equals("restart")) {
                restart(actor);
                p.getLogger().info("RESTART PASS checks=" + checks);
                return;
            }
            // The live sequence runs as a main-thread task, so its failures are caught and logged
            // inside the task; the outer catch has already returned by then.
            Bukkit.getScheduler().runTask(p, () -> {
                try {
                    live(actor, target);
                } catch (Throwable e) {
                    p.getLogger().log(Level.SEVERE, "TEST FAIL", e);
                }
            });
        } catch (Throwable e) {
            p.getLogger().log(Level.SEVERE, "TEST FAIL", e);
        }
    }

    /**
     * Checks the default catalog and money parsing, then drives a Store through a simulated crash
     * in a new directory named with a random UUID, so earlier runs cannot interfere.
     */
    private void self() throws Exception {
        check(p.products.size() >= 21, "Default catalog loaded");
        // Money amounts are whole cents: 1.01 must parse to exactly 101.
        check(Money.parse("1.01") == 101L, "Exact decimal parsing");
        check(p.service.deals().size() == 3, "Rotation count");
        // Two successive calls must give equal deal lists.
        check(p.service.deals().equals(p.service.deals()), "Stable rotation");

        Path directory = p.getDataFolder().toPath().resolve("test-ledger-" + UUID.randomUUID());
        // prepare writes a pending transaction without committing it; opening a second Store on
        // the same directory simulates a restart before the commit.
        Store store = new Store(directory);
        YamlConfiguration committed = store.copy();
        committed.set("wallets.test", 12_345);
        store.prepare(committed, "test interrupted", "fixture");
        Store afterCrash = new Store(directory);
        // The pending entry must block the reopened store, and its state must not yet hold the
        // prepared value.
        check(afterCrash.blocked(), "Pending survives restart");
        check(!afterCrash.state().contains("wallets.test"), "Uncommitted state not applied");
        // reconcile(true) commits the pending state; a third Store then reads 12_345 from disk and
        // must no longer be blocked.
        afterCrash.reconcile(true);
        Store recovered = new Store(directory);
        check(recovered.state().getLong("wallets.test") == 12_345L, "Recovery commit persisted");
        check(!recovered.blocked(), "Commit unlocks");

        // Abort path: 999 is prepared, a new Store reconciles with false, and yet another Store
        // must still read the committed 12_345.
        YamlConfiguration abortedState = recovered.copy();
        abortedState.set("wallets.test", 999);
        recovered.prepare(abortedState, "abort fixture", "");
        new Store(directory).reconcile(false);
        check(new Store(directory).state().getLong("wallets.test") == 12_345L, "Recovery abort preserves prior state");

        // Overwrites the state file with YAML that cannot parse; opening the Store must throw
        // rather than start from empty state, and any exception type counts.
        Path state = directory.resolve("state.yml");
        Files.write(state, "schema: [unclosed".getBytes(StandardCharsets.UTF_8));
        boolean rejected = false;
        try {
            new Store(directory);
        } catch (Exception expected) {
            rejected = true;
        }
        check(rejected, "Corrupt state fails closed");
    }

    /**
     * Full player sequence on the main thread; with an external economy it runs vault instead.
     * Otherwise it makes both players operators in survival with empty inventories and 10_000_000
     * cents each. Cooldown and permission discounts are turned off so quotes are base prices. It
     * then runs management and edgeCases, which undo their own changes, before the core trade
     * checks.
     */
    private void live(Player actor, Player target) throws Exception {
        if (p.service.economy.external()) {
            vault(actor, target);
            return;
        }
        // Zero cooldown lets the many consecutive trades below run without waiting.
        p.getConfig().set("cooldown-milliseconds", 0);
        p.getConfig().set("permission-discounts", null);
        actor.setOp(true);
        target.setOp(true);
        actor.setGameMode(GameMode.SURVIVAL);
        target.setGameMode(GameMode.SURVIVAL);
        actor.getInventory().clear();
        target.getInventory().clear();
        p.service.setBalance(actor.getUniqueId(), 10_000_000L);
        p.service.setBalance(target.getUniqueId(), 10_000_000L);
        // management runs before edgeCases, which is why edgeCases first clears the actor's
        // daily budget entry.
        management(actor, target);
        edgeCases(actor, target);
        Product stone = p.product("stone");

        // Disables the buy action through the console admin command. The service, alias tab
        // completion and the namespaced command label must all honour it before it is re-enabled.
        p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "command", "disable", "buy"});
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Disabled buy action blocks GUI/service");
        check(!p.onTabComplete(actor, p.getCommand("shop"), "ushop", new String[]{"b"}).contains("buy"), "Disabled command hidden from alias completion");
        p.onCommand(actor, p.getCommand("shop"), "universalshop:shop", new String[]{"buy", "stone"});
        // No shop menu may have opened for the namespaced label.
        check(!(actor.getOpenInventory().getTopInventory().getHolder() instanceof ShopMenus.Menu), "Namespaced command cannot bypass policy");
        p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "command", "enable", "buy"});
        check(p.actionEnabled(actor, "buy"), "Console re-enables command");

        // Buys 64 stone at the quoted price and sells 32 back; passing the quote as the expected
        // price ties the trade to it, and the balance must move by exactly the quoted amounts.
        long before = p.service.balance(actor);
        long quote = p.service.quote(actor, stone, 64, true);
        p.service.trade(actor, stone, 64, true, quote);
        check(Inventories.count(Inventories.snapshot(actor), stone.item) == 64, "Purchase delivery");
        check(p.service.balance(actor) == before - quote, "Purchase debit");

        long value = p.service.quote(actor, stone, 32, false);
        p.service.trade(actor, stone, 32, false, value);
        check(Inventories.count(Inventories.snapshot(actor), stone.item) == 32, "Sale removal");
        check(p.service.balance(actor) == before - quote + value, "Sale credit");

        // Amounts 0 and -1 are refused, and 2305 is one more than 36 stacks of 64 (2_304). An
        // expected price of 999_999 differs from the real quote, so that trade is refused.
        rejects(() -> p.service.trade(actor, stone, 0, true, null), "Zero amount");
        rejects(() -> p.service.trade(actor, stone, -1, true, null), "Negative amount");
        rejects(() -> p.service.trade(actor, stone, 2305, true, null), "Oversized amount");
        rejects(() -> p.service.trade(actor, stone, 1, true, 999_999L), "Stale quote");

        // With an empty inventory a sale must fail and leave the balance as it was. Then all 36
        // storage slots are filled with dirt stacks so a bought stone has nowhere to go, and again
        // no money may be taken.
        actor.getInventory().clear();
        long unchanged = p.service.balance(actor);
        rejects(() -> p.service.trade(actor, stone, 1, false, null), "Missing items");
        check(p.service.balance(actor) == unchanged, "Rejected sale unchanged balance");
        for (int i = 0; i < 36; i++) actor.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Inventory full");
        check(p.service.balance(actor) == unchanged, "Inventory full no debit");
        actor.getInventory().clear();
        // A stone with a custom display name no longer matches the catalog item, so selling it
        // must be refused and its metadata kept.
        ItemStack protectedItem = stone.item.clone();
        ItemMeta protectedMeta = protectedItem.getItemMeta();
        protectedMeta.setDisplayName("Protected custom stone");
        protectedItem.setItemMeta(protectedMeta);
        actor.getInventory().setItem(0, protectedItem);
        rejects(() -> p.service.trade(actor, stone, 1, false, null), "Custom item protection");
        check(actor.getInventory().getItem(0).hasItemMeta(), "Custom item unchanged");
        actor.getInventory().clear();

        // A zero balance refuses a purchase; the balance is then restored for the steps that
        // follow.
        p.service.setBalance(actor.getUniqueId(), 0L);
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Insufficient funds");
        p.service.setBalance(actor.getUniqueId(), 10_000_000L);

        Product diamond = p.product("diamond");
        // 32 diamonds are bought and one more is refused by the daily limit. The ledger is then
        // edited to zero diamond stock, and target, with no purchases of its own, must be refused
        // for lack of stock.
        p.service.trade(actor, diamond, 32, true, null);
        rejects(() -> p.service.trade(actor, diamond, 1, true, null), "Daily limit");
        YamlConfiguration nextStock = p.store.copy();
        nextStock.set("products.diamond.stock", 0L);
        // Stores the current period index beside the zero stock: current milliseconds divided by
        // the period length, restockHours × 3_600_000.
        nextStock.set("products.diamond.restock", System.currentTimeMillis() / (diamond.restockHours * 3_600_000L));
        p.store.save(nextStock, "TEST stock fixture");
        rejects(() -> p.service.trade(target, diamond, 1, true, null), "Stock exhausted");

        // Creative mode must block trading.
        actor.setGameMode(GameMode.CREATIVE);
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Creative trading");
        actor.setGameMode(GameMode.SURVIVAL);
        actor.getInventory().clear();
        // Bulk sale: 20 plain stone and 12 dirt are counted, while the renamed stone in slot 2 is
        // left out (stone stays 20, not 21). The sale must credit exactly the previewed value and
        // leave the renamed stone in place.
        actor.getInventory().setItem(0, new ItemStack(Material.STONE, 20));
        actor.getInventory().setItem(1, new ItemStack(Material.DIRT, 12));
        actor.getInventory().setItem(2, protectedItem);
        Map<String, Integer> basket = p.service.sellBasket(actor);
        check(basket.get("stone") == 20 && basket.get("dirt") == 12, "Bulk preview contents");
        long basketValue = p.service.basketQuote(actor, basket);
        long basketBefore = p.service.balance(actor);
        p.service.sellAll(actor, basket, basketValue);
        check(p.service.balance(actor) == basketBefore + basketValue, "Atomic bulk credit");
        check(actor.getInventory().getItem(2).isSimilar(protectedItem), "Bulk protects metadata");

        long paymentBefore = p.service.balance(target);
        // Direct payment of 123 cents from actor to target.
        p.service.pay(actor, target, 123L);
        check(p.service.balance(target) == paymentBefore + 123L, "Player payment");

        actor.getInventory().clear();
        // Listing 5 of 8 held emeralds for 10_000 puts them in escrow and leaves 3. When target
        // buys, the seller gets 9_800, which is 10_000 less 200 (2%), and target receives the 5
        // emeralds.
        actor.getInventory().setItem(0, new ItemStack(Material.EMERALD, 8));
        actor.getInventory().setHeldItemSlot(0);
        String listing = p.service.list(actor, 5, 10_000L);
        check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 3, "Market escrow removes items");
        long sellerBefore = p.service.balance(actor);
        long buyerBefore = p.service.balance(target);
        p.service.marketTake(target, listing, false);
        check(p.service.balance(target) == buyerBefore - 10_000L, "Market buyer debit");
        check(p.service.balance(actor) == sellerBefore + 9_800L, "Market seller credit and tax");
        check(Inventories.count(Inventories.snapshot(target), new ItemStack(Material.EMERALD)) == 5, "Market delivery");
        // Effectively final copy for the lambda; buying the same listing again must fail.
        String sold = listing;
        rejects(() -> p.service.marketTake(target, sold, false), "Listing cannot be bought twice");

        // marketTake with true is the seller cancelling: listing 2 of 3 leaves 1, and cancelling
        // restores 3. Then one listing's expiry is set to 1 millisecond after the epoch, long
        // past, so target cannot buy it but the seller can still cancel it.
        listing = p.service.list(actor, 2, 100L);
        p.service.marketTake(actor, listing, true);
        check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 3, "Market cancellation returns escrow");
        String expiring = p.service.list(actor, 1, 100L);
        YamlConfiguration expired = p.store.copy();
        expired.set("market." + expiring + ".expires", 1L);
        p.store.save(expired, "TEST expired listing");
        rejects(() -> p.service.marketTake(target, expiring, false), "Expired listing");
        p.service.marketTake(actor, expiring, true);

        // A permission attachment denies universalshop.buy for one trade; the permission is then
        // unset.
        PermissionAttachment permission = actor.addAttachment(p);
        permission.setPermission("universalshop.buy", false);
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Buy permission");
        permission.unsetPermission("universalshop.buy");

        // Naming the actor's world as disabled blocks trading; the list is then emptied.
        p.getConfig().set("disabled-worlds", Arrays.asList(actor.getWorld().getName()));
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "World restriction");
        p.getConfig().set("disabled-worlds", Collections.emptyList());

        // A 25 percent discount through universalshop.vip quotes one 200 stone at 150. Once
        // discounts are removed, a 10 percent buy tax gives 220.
        p.getConfig().set("permission-discounts.universalshop.vip", 25);
        permission.setPermission("universalshop.vip", true);
        check(p.service.quote(actor, stone, 1, true) == 150L, "Permission discount");
        p.getConfig().set("permission-discounts", null);

        p.getConfig().set("buy-tax-percent", 10);
        check(p.service.quote(actor, stone, 1, true) == 220L, "Buy tax");
        p.getConfig().set("buy-tax-percent", 0);
        actor.removeAttachment(permission);

        // Builds an unsaved command product: buying it runs the console command, which gives one
        // diamond, so the diamond count must rise by exactly one. Buying two at once is refused,
        // and the product is removed from the live map afterwards.
        YamlConfiguration serviceSection = new YamlConfiguration();
        serviceSection.set("material", "DIAMOND");
        serviceSection.set("buy", 10);
        serviceSection.set("sell", -1);
        serviceSection.set("commands", Arrays.asList("give {player} diamond 1"));
        Product serviceProduct = new Product("test_service", serviceSection);
        p.products.put(serviceProduct.id, serviceProduct);
        int diamonds = Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.DIAMOND));
        p.service.trade(actor, serviceProduct, 1, true, null);
        check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.DIAMOND)) == diamonds + 1, "Console service delivery");
        rejects(() -> p.service.trade(actor, serviceProduct, 2, true, null), "Service quantity restriction");
        p.products.remove(serviceProduct.id);

        // An unchanged copy is prepared as a pending transaction; while it is pending any trade
        // must be refused, and reconcile(false) aborts it so later steps can trade.
        YamlConfiguration pending = p.store.copy();
        p.store.prepare(pending, "TEST ambiguous transaction", "test fixture only");
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Pending transaction lock");
        p.store.reconcile(false);

        // An empty filter opens the general 54-slot browse menu.
        p.menus.browse(actor, "", 0);
        check(actor.getOpenInventory().getTopInventory().getSize() == 54, "Browse GUI");

        // Raw slot 54 is the first slot of the player's own inventory below the 54-slot menu, and
        // a shift click from there must be cancelled so items cannot move into the menu. A
        // number-key swap on menu slot 0 must be cancelled too.
        InventoryClickEvent shift = new InventoryClickEvent(actor.getOpenInventory(), InventoryType.SlotType.CONTAINER, 54, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY);
        p.menus.click(shift);
        check(shift.isCancelled(), "Bottom shift click blocked");
        InventoryClickEvent hotbar = new InventoryClickEvent(actor.getOpenInventory(), InventoryType.SlotType.CONTAINER, 0, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 0);
        p.menus.click(hotbar);
        check(hotbar.isCancelled(), "Hotbar swap blocked");

        // Temporarily swaps in a layout that exchanges slots 11 and 15, uses 5 rows (45 slots) and
        // puts a glass decoration at slot 0. The Menu holder's actions must show confirm at 15,
        // back at 11 and no action for the decoration.
        MenuLayouts original = p.layouts;
        YamlConfiguration customLayout = new YamlConfiguration();
        customLayout.loadFromString("""
                confirm:
                  rows: 5
                  slots:
                    '11': 15
                    '15': 11
                  decorations:
                    - material: GLASS
                      slots: [0]
                      name: '&6Test border'
                """);
        p.layouts = new MenuLayouts(customLayout);
        p.menus.confirm(actor, stone, 1, true);
        check(actor.getOpenInventory().getTopInventory().getSize() == 45, "Custom chest row count");
        ShopMenus.Menu reordered = (ShopMenus.Menu) actor.getOpenInventory().getTopInventory().getHolder();
        check("confirm".equals(reordered.actions.get(15)) && "back".equals(reordered.actions.get(11)), "Remapped controls retain exact actions");
        check(!reordered.actions.containsKey(0) && actor.getOpenInventory().getTopInventory().getItem(0).getType() == Material.GLASS, "Decoration has no transaction action");

        // The same confirm event goes to click twice, like a double click. Checked 4 ticks later,
        // the balance must drop by one unit price and exactly one stone arrive. The original
        // layouts are restored on both paths before panel continues the chain.
        long beforeConfirm = p.service.balance(actor);
        int beforeItems = Inventories.count(Inventories.snapshot(actor), stone.item);
        long unitValue = p.service.quote(actor, stone, 1, true);
        InventoryClickEvent confirm = new InventoryClickEvent(actor.getOpenInventory(), InventoryType.SlotType.CONTAINER, 15, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        p.menus.click(confirm);
        p.menus.click(confirm);
        check(confirm.isCancelled(), "Confirm click consumed");
        Bukkit.getScheduler().runTaskLater(p, new Runnable() {
            @Override public void run() {
                try {
                    check(p.service.balance(actor) == beforeConfirm - unitValue, "Double confirm debits once");
                    check(Inventories.count(Inventories.snapshot(actor), stone.item) == beforeItems + 1, "Double confirm delivers once");
                    p.layouts = original;
                    panel(actor);
                } catch (Throwable e) {
                    p.layouts = original;
                    p.getLogger().log(Level.SEVERE, "TEST FAIL", e);
                }
            }
        }, 4L);
    }

    /**
     * Checks limits, delegated permissions, expiry, market events, layouts, languages and metadata
     * round trips. The config text and both balances are captured first. Whether or not a check
     * fails, finally reloads the config, rebuilds management, restores balances, drops the
     * temporary products and clears and closes both players' inventories.
     */
    private void edgeCases(Player actor, Player target) throws Exception {
        String originalConfig = SafeYaml.write(p.getConfig());
        long actorBalance = p.service.balance(actor);
        long targetBalance = p.service.balance(target);
        Product stone = p.product("stone");
        // Empty listener used only as the owner passed to registerEvent, so
        // HandlerList.unregisterAll can remove the executor; finally unregisters it again in case
        // a check fails while it is registered.
        Listener eventListener = new Listener() {};
        try {
            actor.getInventory().clear();
            target.getInventory().clear();
            p.service.setBalance(actor.getUniqueId(), 10_000L);
            YamlConfiguration dailyCleanup = p.store.copy();
            dailyCleanup.set("management.daily." + actor.getUniqueId(), null);
            p.store.save(dailyCleanup, "TEST V2 clear previous daily budget");
            // With 10_000 cents and stone at 200, at most 10_000 / 200 = 50 can be bought.
            check(p.service.maxQuantity(actor, stone, true) == 50, "Maximum purchase respects exact available balance");
            // With 7 stones held the maximum sale is 7. With the wallet at Money.MAX, any credit
            // would pass the wallet bound, so the maximum is 0.
            actor.getInventory().setItem(0, new ItemStack(Material.STONE, 7));
            check(p.service.maxQuantity(actor, stone, false) == 7, "Maximum sale counts matching metadata");
            p.service.setBalance(actor.getUniqueId(), Money.MAX);
            check(p.service.maxQuantity(actor, stone, false) == 0, "Maximum sale respects wallet upper bound");
            p.service.setBalance(actor.getUniqueId(), 10_000L);
            // A command product with stock 0 allows 0 purchases.
            YamlConfiguration zeroStock = new YamlConfiguration();
            zeroStock.set("material", "STONE");
            zeroStock.set("buy", 1);
            zeroStock.set("sell", -1);
            zeroStock.set("commands", Arrays.asList("say test"));
            zeroStock.set("stock", 0);
            Product zero = new Product("test_v2_empty_service", zeroStock);
            check(p.service.maxQuantity(actor, zero, true) == 0, "Maximum service quantity respects finite stock");
            // Capacity for stone with 7 in slot 0 and the rest empty: 36 × 64 = 2_304, minus 7 =
            // 2_297, so the free room in the partial stack counts.
            check(Inventories.capacity(Inventories.snapshot(actor), stone.item) == 2_297, "Inventory capacity includes partial stacks");

            // Temporary product with a daily buy limit of 2: the limit, not the 10_000 balance,
            // caps the maximum at 2, and after buying one the remaining limit is 1.
            YamlConfiguration quotaSection = new YamlConfiguration();
            quotaSection.set("material", "STONE");
            quotaSection.set("buy", 2);
            quotaSection.set("sell", 0.5D);
            quotaSection.set("daily-buy-limit", 2);
            Product quota = new Product("test_v2_quota", quotaSection);
            p.products.put(quota.id, quota);
            check(p.service.maxQuantity(actor, quota, true) == 2, "Maximum purchase includes daily quota");
            p.service.trade(actor, quota, 1, true, null);
            check(p.service.remainingLimit(actor, quota, true) == 1, "Remaining daily quota is accurate after commit");
            // A daily spend cap of 4 caps the stone maximum at 2, two at 200 each. Budgets are
            // switched off again and management rebuilt so later steps are unaffected.
            p.getConfig().set("management.budgets.enabled", true);
            p.getConfig().set("management.budgets.daily-spend", 4);
            p.management = new ShopManagement(p);
            check(p.service.maxQuantity(actor, stone, true) == 2, "Maximum quantity includes managed budget");
            p.getConfig().set("management.budgets.enabled", false);
            p.management = new ShopManagement(p);

            // Denying universalshop.admin while granting universalshop.admin.stock must give stock
            // rights only.
            PermissionAttachment permissions = actor.addAttachment(p);
            permissions.setPermission("universalshop.admin", false);
            permissions.setPermission("universalshop.admin.stock", true);
            check(p.hasAdmin(actor, "stock"), "Delegated stock permission works");
            check(!p.hasAdmin(actor, "balance"), "Stock administrator cannot set balances");
            actor.removeAttachment(permissions);

            // 2 of 6 emeralds are listed and the listing expired. It must be hidden from target's
            // public view and shown in the seller's @expired view. One claimExpired call returns 1
            // and brings all 6 back; a second call returns 0.
            actor.getInventory().clear();
            actor.getInventory().setItem(0, new ItemStack(Material.EMERALD, 6));
            String expired = p.service.list(actor, 2, 100L);
            YamlConfiguration expiring = p.store.copy();
            expiring.set("market." + expired + ".expires", 1L);
            p.store.save(expiring, "TEST V2 expiration");
            check(!p.service.marketEntries(target, "", "newest", false).contains(expired), "Expired listings are hidden from public browsing");
            check(p.service.marketEntries(actor, "@expired", "newest", true).contains(expired), "Expired listings remain in seller recovery view");
            check(p.service.claimExpired(actor) == 1, "Expired listings reclaimed in batch");
            check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 6, "Batch reclaim returns exact escrow");
            check(p.service.claimExpired(actor) == 0, "Repeated expired claim delivers nothing");

            // Two single-emerald listings at 100 and 200; filtered by emerald and sorted by price,
            // the cheaper must come first. Both are cancelled, leaving the actor 6 emeralds again.
            String cheap = p.service.list(actor, 1, 100L);
            String expensive = p.service.list(actor, 1, 200L);
            List<String> sorted = p.service.marketEntries(target, "emerald", "price", false);
            check(sorted.indexOf(cheap) < sorted.indexOf(expensive), "Market filter and price ordering");
            p.service.marketTake(actor, cheap, true);
            p.service.marketTake(actor, expensive, true);

            // A listener cancels every ShopMarketEvent. Listing must then be refused before any
            // pending transaction is prepared, so the store stays unblocked and balance and
            // emeralds are unchanged.
            Bukkit.getPluginManager().registerEvent(ShopMarketEvent.class, eventListener, EventPriority.NORMAL, (listener, event) -> ((ShopMarketEvent) event).setCancelled(true), p);
            long marketBalance = p.service.balance(actor);
            rejects(() -> p.service.list(actor, 1, 100L), "Market extension can cancel before preparation");
            check(!p.store.blocked() && p.service.balance(actor) == marketBalance && Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 6, "Cancelled market event leaves inventory and ledger unchanged");
            HandlerList.unregisterAll(eventListener);

            // Compact layout of 3 rows (27 slots) with one content slot, 10; navigation moves from
            // 45, 49, 53 to 18, 22, 26. With one category per page, page 0 must still reach next
            // at 26 and page 1 show previous at 18. Editor content slots 9 and 10 must carry edit
            // actions and slot 0 none.
            MenuLayouts original = p.layouts;
            YamlConfiguration compact = new YamlConfiguration();
            compact.loadFromString("""
                    categories:
                      rows: 3
                      content-slots: [10]
                      slots:
                        '45': 18
                        '49': 22
                        '53': 26
                    editor-list:
                      content-slots: [9, 10]
                    """);
            p.layouts = new MenuLayouts(compact);
            p.menus.categories(actor, 0);
            check(actor.getOpenInventory().getTopInventory().getSize() == 27, "Compact categories chest");
            ShopMenus.Menu customCategories = (ShopMenus.Menu) actor.getOpenInventory().getTopInventory().getHolder();
            check(customCategories.actions.get(10).startsWith("category:") && "catnext".equals(customCategories.actions.get(26)), "Custom content capacity keeps category next page reachable");
            p.menus.categories(actor, 1);
            check("catprev".equals(((ShopMenus.Menu) actor.getOpenInventory().getTopInventory().getHolder()).actions.get(18)), "Custom category previous page");
            p.editor.open(actor);
            CatalogEditor.Menu customEditor = (CatalogEditor.Menu) actor.getOpenInventory().getTopInventory().getHolder();
            check(customEditor.actions.get(9).startsWith("edit:") && customEditor.actions.get(10).startsWith("edit:") && !customEditor.actions.containsKey(0), "Editor product actions move with custom content slots");
            p.layouts = original;
            actor.closeInventory();
            // Writes a confirm layout that reload must reject; afterwards the very same layouts
            // object must be active and the ledger unblocked. The original bytes of menus.yml are
            // written back in finally.
            Path layoutFile = p.getDataFolder().toPath().resolve("menus.yml");
            byte[] backup = Files.readAllBytes(layoutFile);
            try {
                Files.write(layoutFile, "confirm:\n  slots:\n    '11': 13\n".getBytes(StandardCharsets.UTF_8));
                p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "reload"});
                check(p.layouts == original && !p.store.blocked(), "Invalid chest layout reload preserves active layouts and ledger");
            } finally {
                Files.write(layoutFile, backup);
            }

            // Browse must still open the 54-slot chest after these layout changes.
            p.menus.browse(actor, "stone", 0);
            check(actor.getOpenInventory().getTopInventory().getSize() == 54, "Refined browse remains a normal inventory");

            // Target opens a menu and actor then switches language; target's top inventory must be
            // the same object. Actor's French confirmation title must contain no raw & codes, and
            // the language is set back to auto.
            p.menus.browse(target, "stone", 0);
            Inventory targetMenu = target.getOpenInventory().getTopInventory();
            p.onCommand(actor, p.getCommand("shop"), "shop", new String[]{"language", "fr"});
            check(target.getOpenInventory().getTopInventory() == targetMenu, "One player changing language does not close another player's menu");
            p.menus.confirm(actor, stone, 1, true);
            check(!actor.getOpenInventory().getTitle().contains("&"), "French inventory title renders color codes");
            p.onCommand(actor, p.getCommand("shop"), "shop", new String[]{"language", "auto"});

            p.editor.open(actor);
            check(actor.getOpenInventory().getTopInventory().getSize() >= 27, "Catalog editor opens for administrator");
            actor.closeInventory();

            // A product whose item carries its own name and lore; the confirmation item in slot 13
            // must keep that lore even though the product has a different display name.
            ItemStack custom = new ItemStack(Material.EMERALD);
            ItemMeta customMeta = custom.getItemMeta();
            customMeta.setDisplayName("Original Custom Emerald");
            customMeta.setLore(Arrays.asList("Original protected lore"));
            custom.setItemMeta(customMeta);
            YamlConfiguration customSection = new YamlConfiguration();
            customSection.set("item", custom);
            customSection.set("name", "Custom Emerald");
            customSection.set("buy", 1);
            customSection.set("sell", -1);
            Product customProduct = new Product("test_v2_custom", customSection);
            p.products.put(customProduct.id, customProduct);
            p.menus.confirm(actor, customProduct, 1, true);
            check(actor.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getLore().contains("Original protected lore"), "Confirmation preserves exact custom lore");
            p.products.remove(customProduct.id);
            actor.closeInventory();

            // Damaged sword with emoji in its name and lore plus an enchantment, used for round
            // trips through a new Store, its reload after close and catalog YAML text.
            ItemStack unicodeItem = new ItemStack(Material.DIAMOND_SWORD, 1, (short) 7);
            ItemMeta unicodeMeta = unicodeItem.getItemMeta();
            unicodeMeta.setDisplayName("Blade \uD83D\uDECD");
            unicodeMeta.setLore(Arrays.asList("Protected lore \uD83D\uDED2"));
            // Looks the enchantment up under either name; the check fails if the server knows
            // neither.
            Enchantment enchantment = Enchantment.getByName("DURABILITY");
            if (enchantment == null) enchantment = Enchantment.getByName("UNBREAKING");
            check(enchantment != null, "Enchantment alias available for Unicode metadata fixture");
            unicodeMeta.addEnchant(enchantment, 2, true);
            unicodeItem.setItemMeta(unicodeMeta);
            Path unicodeDirectory = p.getDataFolder().toPath().resolve("test-unicode-ledger-" + UUID.randomUUID());
            // Saving into a new scratch store and reopening it must give an item equal to the
            // original, the emoji text unchanged, and one audit entry found by the emoji in its
            // description. Closing and reopening once more checks the item again.
            Store unicodeStore = new Store(unicodeDirectory);
            YamlConfiguration unicodeState = unicodeStore.copy();
            unicodeState.set("custom-item", unicodeItem);
            unicodeState.set("custom-text", "Unicode \uD83D\uDECD");
            unicodeStore.save(unicodeState, "TEST Unicode \uD83D\uDED2");
            Store unicodeReplay = new Store(unicodeDirectory);
            check(unicodeItem.equals(unicodeReplay.state().getItemStack("custom-item")), "Audit replay preserves emoji name, lore, enchantment and damage");
            check("Unicode \uD83D\uDECD".equals(unicodeReplay.state().getString("custom-text")), "Supplementary Unicode remains a String after replay");
            check(unicodeReplay.auditHistory("\uD83D\uDED2", 10).size() == 1, "Unicode audit description remains filterable");
            unicodeReplay.close();
            Store unicodeAfterCheckpoint = new Store(unicodeDirectory);
            check(unicodeItem.equals(unicodeAfterCheckpoint.state().getItemStack("custom-item")), "Checkpoint reload preserves complete emoji custom item");
            unicodeAfterCheckpoint.close();
            // A copy of the catalog with the item is written to YAML text and parsed back, and the
            // item must come back unchanged; the live catalog is not touched.
            YamlConfiguration unicodeCatalog = p.catalogCopy();
            unicodeCatalog.set("products.test_unicode.item", unicodeItem);
            unicodeCatalog.set("products.test_unicode.buy", 10);
            YamlConfiguration unicodeCatalogReload = new YamlConfiguration();
            unicodeCatalogReload.loadFromString(SafeYaml.write(unicodeCatalog));
            check(unicodeItem.equals(unicodeCatalogReload.getItemStack("products.test_unicode.item")), "Catalog serialization preserves supplementary custom metadata");
            // Diagnosis of the live catalog must report at least one DUPLICATE ITEM line.
            List<String> diagnosis = CatalogDiagnostics.inspect(p);
            check(diagnosis.stream().anyMatch(line -> line.contains("DUPLICATE ITEM")), "Catalog diagnosis identifies exact metadata duplicates");
            // Two identical products at Money.MAX for buy and sell, with dynamic pricing, must
            // yield a PRICE RANGE REVIEW advisory without an arithmetic exception. They are
            // removed at once, and again in finally.
            YamlConfiguration extreme = new YamlConfiguration();
            extreme.set("material", "EMERALD");
            extreme.set("buy", Money.format(Money.MAX));
            extreme.set("sell", Money.format(Money.MAX));
            extreme.set("dynamic.enabled", true);
            extreme.set("dynamic.max", 1000);
            p.products.put("test_v2_extreme_a", new Product("test_v2_extreme_a", extreme));
            p.products.put("test_v2_extreme_b", new Product("test_v2_extreme_b", extreme));
            check(CatalogDiagnostics.inspect(p).stream().anyMatch(line -> line.contains("PRICE RANGE REVIEW")), "Extreme diagnostic prices produce advisories without overflow");
            p.products.remove("test_v2_extreme_a");
            p.products.remove("test_v2_extreme_b");

            // Audit history with an empty filter must hold entries from the actions above.
            check(!p.store.auditHistory("", 10_000).isEmpty(), "Durable audit includes committed actions");
        } finally {
            HandlerList.unregisterAll(eventListener);
            p.products.remove("test_v2_quota");
            p.products.remove("test_v2_custom");
            p.products.remove("test_v2_extreme_a");
            p.products.remove("test_v2_extreme_b");
            p.getConfig().loadFromString(originalConfig);
            p.management = new ShopManagement(p);
            p.service.setBalance(actor.getUniqueId(), actorBalance);
            p.service.setBalance(target.getUniqueId(), targetBalance);
            actor.getInventory().clear();
            target.getInventory().clear();
            actor.closeInventory();
            target.closeInventory();
        }
    }

    /**
     * Leaves what restart checks after a server restart: 7 emeralds, 34_567 cents, player data
     * saved to disk and a test.restart flag committed to the ledger.
     */
    private void fixture(Player actor) throws Exception {
        actor.getInventory().clear();
        actor.getInventory().setItem(0, new ItemStack(Material.EMERALD, 7));
        p.service.setBalance(actor.getUniqueId(), 34_567L);
        actor.saveData();
        YamlConfiguration next = p.store.copy();
        next.set("test.restart", true);
        p.store.save(next, "TEST restart fixture");
    }

    /**
     * Opens the 54-slot admin panel and clicks slot 10, which must turn the access module on. 4
     * ticks later it checks that, turns access off with the console manage command and continues
     * with editorFlow.
     */
    private void panel(Player actor) throws Exception {
        p.menus.adminPanel(actor);
        check(actor.getOpenInventory().getTopInventory().getSize() == 54, "Java management dashboard");
        InventoryClickEvent click = new InventoryClickEvent(actor.getOpenInventory(), InventoryType.SlotType.CONTAINER, 10, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        p.menus.click(click);
        Bukkit.getScheduler().runTaskLater(p, () -> {
            try {
                check(p.management.enabled("access"), "Java dashboard toggles module through a click");
                p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "disable", "access"});
                editorFlow(actor);
            } catch (Throwable e) {
                p.getLogger().log(Level.SEVERE, "TEST FAIL", e);
            }
        }, 4L);
    }

    /**
     * Runs the action 3 ticks later on the main thread and logs any failure as TEST FAIL;
     * editorFlow nests these so each step sees the effect of the previous menu or chat handling.
     */
    private void later(Checked action) {
        Bukkit.getScheduler().runTaskLater(p, () -> {
            try {
                action.run();
            } catch (Throwable e) {
                p.getLogger().log(Level.SEVERE, "TEST FAIL", e);
            }
        }, 3L);
    }

    /**
     * Builds a left click on the given raw slot of the actor's open view, passes it once to the
     * editor and returns it, so callers can check cancellation or send it again.
     */
    private InventoryClickEvent editorClick(Player actor, int slot) {
        InventoryClickEvent click = new InventoryClickEvent(actor.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        p.editor.click(click);
        return click;
    }

    /**
     * Editor steps spaced by later: open a draft from slot 0, click 12 and type 3.00, check the
     * live price is unchanged, then review from 49 and publish from 13. Then verify 300 and the
     * backup, cancel a second draft, and change stone's price by console while a third draft is
     * open. Finally the catalog is restored, and fixture and PASS run only if every step passed.
     */
    private void editorFlow(Player actor) throws Exception {
        // Catalog text and stone's buy price are captured before any edit, for the unchanged-price
        // checks and the final restore.
        String originalCatalog = SafeYaml.write(p.catalogCopy());
        long originalStone = p.product("stone").buy;
        p.editor.open(actor);
        InventoryClickEvent first = editorClick(actor, 0);
        // The event goes to the editor a second time and must stay cancelled.
        p.editor.click(first);
        check(first.isCancelled(), "Editor consumes inventory click");
        later(() -> {
            check(p.editor.hasDraft(actor.getUniqueId()), "Editor opens an isolated product draft");
            editorClick(actor, 12);
            later(() -> {
                // Chat event created as asynchronous and passed to the input handler twice; it
                // must end up cancelled so the typed price is not shown in chat.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(true, actor, "3.00", new HashSet<>());
                p.inputs.chat(chat);
                p.inputs.chat(chat);
                check(chat.isCancelled(), "Editor input is private and consumed once");
                later(() -> {
                    check(p.product("stone").buy == originalStone, "Typing a draft price does not publish it");
                    editorClick(actor, 49);
                    later(() -> {
                        check(actor.getOpenInventory().getTopInventory().getSize() == 27, "Catalog publication requires review");
                        InventoryClickEvent publish = editorClick(actor, 13);
                        p.editor.click(publish);
                        later(() -> {
                            // The typed 3.00 became 300 cents, and the shops.yml.bak written on
                            // publish still holds the old price.
                            check(p.product("stone").buy == 300L && !p.editor.hasDraft(actor.getUniqueId()), "Reviewed draft publishes once");
                            YamlConfiguration backup = new YamlConfiguration();
                            backup.load(p.getDataFolder().toPath().resolve("shops.yml.bak").toFile());
                            check(new Product("stone", backup.getConfigurationSection("products.stone")).buy == originalStone, "Published catalog retains prior backup");
                            p.editor.open(actor);
                            editorClick(actor, 0);
                            later(() -> {
                                p.editor.cancel(actor);
                                check(!p.editor.hasDraft(actor.getUniqueId()) && p.product("stone").buy == 300L, "Cancelling editor draft preserves saved catalog");
                                p.editor.open(actor);
                                editorClick(actor, 0);
                                later(() -> {
                                    // The console sets stone's prices to 7 and 0.5 while the third
                                    // draft, opened from the earlier catalog, is pending. After
                                    // review from 49 the live price must stay 700 and the draft
                                    // remain.
                                    p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "price", "stone", "7", "0.5"});
                                    p.editor.open(actor);
                                    editorClick(actor, 49);
                                    later(() -> {
                                        check(p.product("stone").buy == 700L && p.editor.hasDraft(actor.getUniqueId()), "Stale editor cannot overwrite a concurrent catalog change");
                                        p.editor.cancel(actor);
                                        // Restores the captured catalog, then fixture leaves the
                                        // state that restart checks; PASS is logged only at the
                                        // end of this chain.
                                        YamlConfiguration restore = new YamlConfiguration();
                                        restore.loadFromString(originalCatalog);
                                        p.saveCatalog(restore);
                                        fixture(actor);
                                        p.getLogger().info("PLAYERTEST PASS checks=" + checks);
                                    });
                                });
                            });
                        });
                    });
                });
            });
        });
    }

    /**
     * Exercises the optional management modules; each config change is followed by a rebuilt
     * p.management before behaviour is checked. Finally reloads the original config and also
     * writes it to config.yml, since manage commands such as close persist settings. It then
     * rebuilds management and restores balances and inventories.
     */
    private void management(Player actor, Player target) throws Exception {
        String originalConfig = SafeYaml.write(p.getConfig());
        long actorBalance = p.service.balance(actor);
        long targetBalance = p.service.balance(target);
        try {
            Product stone = p.product("stone");
            p.getConfig().set("management.analytics.enabled", true);
            p.getConfig().set("management.personal.enabled", true);
            p.getConfig().set("management.budgets.enabled", true);
            p.getConfig().set("management.budgets.daily-spend", 2);
            p.management = new ShopManagement(p);
            // Denying universalshop.admin must make opening the admin panel fail.
            PermissionAttachment denied = actor.addAttachment(p);
            denied.setPermission("universalshop.admin", false);
            rejects(() -> p.menus.adminPanel(actor), "Non-admin cannot open management dashboard");
            actor.removeAttachment(denied);

            // One stone at 200 must be recorded as 200 spent, appear under @recent and be
            // favoritable. With daily-spend 2 that purchase uses the whole budget, so a second is
            // refused and neither the balance nor the trade count changes.
            p.service.trade(actor, stone, 1, true, null);
            String stoneStats = "management.stats.products.stone";
            check(p.store.state().getLong(stoneStats + ".spent") == 200L, "Management records committed revenue");
            check(p.management.catalog(actor, "@recent").get(0).id.equals("stone"), "Recent trades filter");
            p.management.personal(actor, new String[]{"favorite", "stone"});
            check(p.management.catalog(actor, "@favorites").size() == 1, "Favorites use persistent ledger");

            long budgetBalance = p.service.balance(actor);
            long trades = p.store.state().getLong(stoneStats + ".trades");
            rejects(() -> p.service.trade(actor, stone, 1, true, null), "Daily spend cap");
            check(p.service.balance(actor) == budgetBalance && p.store.state().getLong(stoneStats + ".trades") == trades,
                    "Rejected management trade changes no money or statistics");

            // Daily earn limit 0.55: a stone sells for 50, but the basket of one stone and one
            // dirt is refused as a whole, balance and stone unchanged, so the limit applies to the
            // basket total.
            p.getConfig().set("management.budgets.daily-earn", 0.55D);
            p.management = new ShopManagement(p);
            actor.getInventory().clear();
            actor.getInventory().setItem(0, new ItemStack(Material.STONE, 1));
            actor.getInventory().setItem(1, new ItemStack(Material.DIRT, 1));
            Map<String, Integer> wholeBasket = p.service.sellBasket(actor);
            long wholeBasketValue = p.service.basketQuote(actor, wholeBasket);
            rejects(() -> p.service.sellAll(actor, wholeBasket, wholeBasketValue), "Bulk sale aggregates budget across products");
            check(p.service.balance(actor) == budgetBalance && Inventories.count(Inventories.snapshot(actor), stone.item) == 1,
                    "Rejected bulk sale is atomic");
            p.getConfig().set("management.budgets.enabled", false);

            // Maintenance mode must refuse trades.
            p.getConfig().set("management.access.enabled", true);
            p.getConfig().set("management.access.maintenance", true);
            p.management = new ShopManagement(p);
            rejects(() -> p.service.trade(actor, stone, 1, true, null), "Maintenance prevents stale confirmation");
            p.getConfig().set("management.access.maintenance", false);

            // A server-wide daily buy limit of 1 lets actor buy and refuses target. With that
            // limit at 0 and a 60-second cooldown, actor can buy once and the next buy is refused.
            p.getConfig().set("management.product-rules.enabled", true);
            p.getConfig().set("management.product-rules.entries.stone.global-daily-buy", 1);
            p.management = new ShopManagement(p);
            actor.getInventory().clear();
            p.service.trade(actor, stone, 1, true, null);
            rejects(() -> p.service.trade(target, stone, 1, true, null), "Server quota shared by two connected players");
            p.getConfig().set("management.product-rules.entries.stone.global-daily-buy", 0);
            p.getConfig().set("management.product-rules.entries.stone.cooldown-seconds", 60);
            p.management = new ShopManagement(p);
            p.service.trade(actor, stone, 1, true, null);
            rejects(() -> p.service.trade(actor, stone, 1, true, null), "Product cooldown");
            p.getConfig().set("management.product-rules.enabled", false);

            // Protecting STONE refuses a direct stone sale and leaves stone out of the bulk
            // basket.
            p.getConfig().set("management.sale-protection.enabled", true);
            p.getConfig().set("management.sale-protection.materials", Arrays.asList("STONE"));
            p.management = new ShopManagement(p);
            rejects(() -> p.service.trade(actor, stone, 1, false, null), "Protected direct sale");
            check(!p.service.sellBasket(actor).containsKey("stone"), "Protected items omitted from bulk sale");
            p.getConfig().set("management.sale-protection.enabled", false);

            // Campaign on stone over a window that contains the present: 50 percent off gives 100,
            // and a trade still expecting 200 must fail. At 100 percent the buy quote must still
            // be at least the sell quote.
            p.getConfig().set("management.campaigns.enabled", true);
            String base = "management.campaigns.entries.test.";
            p.getConfig().set(base + "products", Arrays.asList("stone"));
            p.getConfig().set(base + "starts", "2020-01-01T00:00:00Z");
            p.getConfig().set(base + "ends", "2099-01-01T00:00:00Z");
            p.getConfig().set(base + "discount-percent", 50);
            p.management = new ShopManagement(p);
            check(p.service.quote(actor, stone, 1, true) == 100L, "Targeted campaign quote");
            rejects(() -> p.service.trade(actor, stone, 1, true, 200L), "Changed campaign invalidates previous price");
            p.getConfig().set(base + "discount-percent", 100);
            p.management = new ShopManagement(p);
            check(p.service.quote(actor, stone, 1, true) >= p.service.quote(actor, stone, 1, false), "Campaign cannot bypass resale floor");

            // The report command must leave at least one .csv file in exports.
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "report"});
            try (Stream<Path> exports = Files.list(p.getDataFolder().toPath().resolve("exports"))) {
                check(exports.anyMatch(path -> path.getFileName().toString().endsWith(".csv")), "Sales CSV exported");
            }

            // Duplicate, rename, recategorise and remove through console commands; multi-word
            // names arrive as separate arguments and come out joined with spaces.
            p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "duplicate", "diamond", "test_copy"});
            check(p.product("test_copy").step == p.product("diamond").step && p.product("test_copy").stock == p.product("diamond").stock,
                    "Duplicate retains nested pricing and stock configuration");
            p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "rename", "test_copy", "Test", "Copy"});
            check(p.product("test_copy").name.equals("Test Copy"), "Rename product");
            p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "category", "test_copy", "Test", "Category"});
            check(p.product("test_copy").category.equals("Test Category"), "Move product category");
            p.onCommand(Bukkit.getConsoleSender(), p.getCommand("shop"), "shop", new String[]{"admin", "remove", "test_copy"});

            // close must make the policy report closed now, and open reverses it. pause stone
            // refuses trades until resume.
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "close"});
            check(!p.management.policy.open(Instant.now()), "Maintenance persisted by management command");
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "open"});
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "pause", "stone"});
            rejects(() -> p.service.trade(actor, p.product("stone"), 1, true, null), "Pause command enforced");
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "resume", "stone"});

            // Zero stock and demand 123 are written for diamond; manual restock must restore the
            // configured stock and reset-demand must set demand to 0.
            Product diamond = p.product("diamond");
            YamlConfiguration stockFixture = p.store.copy();
            stockFixture.set("products.diamond.stock", 0L);
            stockFixture.set("products.diamond.restock", System.currentTimeMillis() / (diamond.restockHours * 3_600_000L));
            stockFixture.set("products.diamond.demand", 123L);
            p.store.save(stockFixture, "TEST management stock");
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "restock", "diamond"});
            check(p.service.stock(diamond) == diamond.stock, "Manual restock restores capacity");
            p.management.admin(Bukkit.getConsoleSender(), new String[]{"admin", "manage", "reset-demand", "diamond"});
            check(p.store.state().getLong("products.diamond.demand") == 0L, "Demand reset preserves configured prices");
        } finally {
            p.getConfig().loadFromString(originalConfig);
            AtomicFiles.write(p.getDataFolder().toPath().resolve("config.yml"), originalConfig);
            p.management = new ShopManagement(p);
            p.service.setBalance(actor.getUniqueId(), actorBalance);
            p.service.setBalance(target.getUniqueId(), targetBalance);
            actor.getInventory().clear();
            target.getInventory().clear();
        }
    }

    /**
     * Runs after a restart that followed a full live or vault run. For an external economy it
     * expects vault's 34_567 balance and 4_321 pending credit. One claim deposits the credit,
     * 34_567 + 4_321 = 38_888, and a second adds nothing. Otherwise it checks fixture's flag,
     * wallet and emeralds, an unblocked store, analytics and favorites.
     */
    private void restart(Player actor) throws Exception {
        if (p.service.economy.external()) {
            long balance = p.service.balance(actor);
            check(balance == 34_567L, "Vault balance survives restart, actual cents=" + balance);
            check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 7, "Vault player inventory survives restart");
            check(!p.store.blocked(), "Vault restart unlocked");
            check(p.service.pendingMarketCredit(actor) == 4_321L, "Unclaimed Vault marketplace credit survives restart");
            p.getConfig().set("cooldown-milliseconds", 0);
            p.service.claimExpired(actor);
            check(p.service.balance(actor) == 38_888L, "Restarted marketplace credit deposited once");
            p.service.claimExpired(actor);
            check(p.service.balance(actor) == 38_888L, "Repeated marketplace claim does not replay credit");
            return;
        }
        check(p.store.state().getBoolean("test.restart"), "Ledger survives server restart");
        check(p.service.balance(actor) == 34_567L, "Exact wallet survives restart");
        check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 7, "Inventory survives restart");
        check(!p.store.blocked(), "Clean restart does not lock trading");
        check(p.store.state().getLong("management.stats.products.stone.bought") == 3L, "Optional analytics survive restart");
        check(p.store.state().getStringList("management.personal." + actor.getUniqueId() + ".favorites").contains("stone"), "Favorites survive restart");
    }

    /**
     * The live flow for an external economy, where change(player, cents, true) deposits, false
     * withdraws, and the result says whether the provider accepted. The actor is first reset to
     * exactly 100_000 cents.
     */
    private void vault(Player actor, Player target) throws Exception {
        p.getConfig().set("cooldown-milliseconds", 0);
        p.getConfig().set("permission-discounts", null);
        actor.setOp(true);
        actor.setGameMode(GameMode.SURVIVAL);
        actor.getInventory().clear();
        long initial = p.service.balance(actor);
        if (initial > 0L) check(p.service.economy.change(actor, initial, false), "Provider reset balance");
        check(p.service.economy.change(actor, 100_000L, true), "Provider funds test player");

        Product stone = p.product("stone");
        long before = p.service.balance(actor);
        p.service.trade(actor, stone, 64, true, null);
        // Debit 64 × 200 = 12_800; the sale then credits 32 × 50 = 1_600.
        check(p.service.balance(actor) == before - 12_800L, "Vault purchase debit");
        check(Inventories.count(Inventories.snapshot(actor), stone.item) == 64, "Vault purchase delivery");
        p.service.trade(actor, stone, 32, false, null);
        check(p.service.balance(actor) == before - 12_800L + 1_600L, "Vault sale deposit");
        check(Inventories.count(Inventories.snapshot(actor), stone.item) == 32, "Vault sale removal");

        check(!p.service.economy.change(actor, 9_000_000_000_000L, false), "Provider declines insufficient funds");
        check(!p.store.blocked(), "Successful Vault trades clear journal");

        // daily-spend 1 is below a stone's 200, so the trade is refused with the balance
        // unchanged. A cap of 3 lets one stone through, recorded as 200 spent.
        p.getConfig().set("management.budgets.enabled", true);
        p.getConfig().set("management.budgets.daily-spend", 1);
        p.getConfig().set("management.analytics.enabled", true);
        p.management = new ShopManagement(p);
        long managed = p.service.balance(actor);
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Vault management budget rejection");
        check(p.service.balance(actor) == managed, "Rejected budget does not call Vault debit");
        p.getConfig().set("management.budgets.daily-spend", 3);
        p.management = new ShopManagement(p);
        p.service.trade(actor, stone, 1, true, null);
        check(p.service.balance(actor) == managed - 200L, "Vault managed purchase debit");
        check(p.store.state().getLong("management.stats.products.stone.spent") == 200L, "Vault managed purchase statistics");

        // Target lists 3 of 5 emeralds for 1_200 and actor pays 1_200, but target's balance stays
        // put. The proceeds, 1_200 less 24 (2%) = 1_176, are held as pending credit. claimExpired
        // pays it once and a second call adds nothing; one notice is kept, and
        // consumeNotifications empties it.
        target.setGameMode(GameMode.SURVIVAL);
        target.getInventory().clear();
        target.getInventory().setItem(0, new ItemStack(Material.EMERALD, 5));
        long targetBefore = p.service.balance(target);
        String listing = p.service.list(target, 3, 1_200L);
        long buyerBefore = p.service.balance(actor);
        p.service.marketTake(actor, listing, false);
        check(p.service.balance(actor) == buyerBefore - 1_200L, "Vault market debits buyer");
        check(p.service.balance(target) == targetBefore, "Vault seller receives deferred credit instead of an uncertain second provider effect");
        check(p.service.pendingMarketCredit(target) == 1_176L, "Vault market stores net seller liability");
        check(Inventories.count(Inventories.snapshot(actor), new ItemStack(Material.EMERALD)) == 3, "Vault market delivers escrow");
        p.service.claimExpired(target);
        check(p.service.balance(target) == targetBefore + 1_176L, "Vault seller claims exact net proceeds");
        p.service.claimExpired(target);
        check(p.service.balance(target) == targetBefore + 1_176L, "Vault credit cannot be paid twice");
        check(p.service.notificationCount(target) == 1, "Offline-capable seller notice retained");
        check(p.service.consumeNotifications(target).size() == 1 && p.service.notificationCount(target) == 0, "Seller notices consumed once");

        // A listener withdraws all of actor's funds when the BUY event fires. The trade must be
        // refused, the listing kept, the store unblocked and no seller credit created; the funds
        // are then restored and the listing cancelled.
        String raceListing = p.service.list(target, 1, 100L);
        long preparedBuyer = p.service.balance(actor);
        Listener preparedRace = new Listener() {};
        Bukkit.getPluginManager().registerEvent(ShopMarketEvent.class, preparedRace, EventPriority.NORMAL, (listener, event) -> {
            if (((ShopMarketEvent) event).getAction().equals("BUY")) {
                try {
                    // The executor lambda cannot throw checked exceptions, so a failure is wrapped
                    // in RuntimeException.
                    p.service.economy.change(actor, p.service.balance(actor), false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, p);
        try {
            rejects(() -> p.service.marketTake(actor, raceListing, false), "Vault decline after preparation is safely aborted");
        } finally {
            HandlerList.unregisterAll(preparedRace);
        }
        check(p.store.state().contains("market." + raceListing) && !p.store.blocked(), "Declined Vault market trade retains listing without quarantine");
        check(p.service.pendingMarketCredit(target) == 0L, "Declined debit creates no seller credit");
        check(p.service.economy.change(actor, preparedBuyer, true), "Restore provider race test funds");
        p.service.marketTake(target, raceListing, true);

        // Turning market.allow-vault off must refuse new listings.
        p.getConfig().set("market.allow-vault", false);
        rejects(() -> p.service.list(target, 1, 100L), "Vault market config opt-out enforced");
        p.getConfig().set("market.allow-vault", true);

        // After draining the balance to zero a purchase is refused. Then 34_567 cents, a 4_321
        // pending credit and 7 emeralds with saved player data are left for restart.
        long remaining = p.service.balance(actor);
        check(p.service.economy.change(actor, remaining, false), "Provider drain");
        rejects(() -> p.service.trade(actor, stone, 1, true, null), "Vault insufficient funds preflight");
        check(p.service.economy.change(actor, 34_567L, true), "Vault persistence fixture");
        YamlConfiguration fixture = p.store.copy();
        fixture.set("market-credits." + actor.getUniqueId(), 4_321);
        p.store.save(fixture, "TEST Vault credit restart fixture");
        actor.getInventory().clear();
        actor.getInventory().setItem(0, new ItemStack(Material.EMERALD, 7));
        actor.saveData();
        p.getLogger().info("PLAYERTEST PASS checks=" + checks);
    }

    /**
     * Reads the running server's packet tables through reflection. For each of login,
     * configuration and game, in both directions, it reads the matching Protocols class's TEMPLATE
     * field, gets its details and lists packets through a dynamic proxy. Each packet id string
     * maps to its number, in visit order, and all of it goes as one JSON object to protocol.json.
     */
    private void protocol() throws Exception {
        Class<?> detailsProvider = Class.forName("net.minecraft.network.ProtocolInfo$DetailsProvider");
        Class<?> details = Class.forName("net.minecraft.network.ProtocolInfo$Details");
        Class<?> visitor = Class.forName("net.minecraft.network.ProtocolInfo$Details$PacketVisitor");
        Class<?> packetType = Class.forName("net.minecraft.network.protocol.PacketType");
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (String state : Arrays.asList("login", "configuration", "game")) {
            for (String direction : Arrays.asList("CLIENTBOUND", "SERVERBOUND")) {
                // Class name prefix for the state: game gives Game, login gives Login and anything
                // else Configuration.
                String prefix = state.equals("game") ? "Game" : state.equals("login") ? "Login" : "Configuration";
                Class<?> protocols = Class.forName("net.minecraft.network.protocol." + state + "." + prefix + "Protocols");
                Object template = protocols.getField(direction + "_TEMPLATE").get(null);
                Object info = detailsProvider.getMethod("details").invoke(template);
                Map<String, Integer> packets = new LinkedHashMap<>();
                // Only accept calls are handled: args[0] is the packet type, whose id() becomes
                // the key, and args[1] is the number. Each call on the proxy returns null.
                Object accept = Proxy.newProxyInstance(visitor.getClassLoader(), new Class<?>[]{visitor}, (proxy, method, args) -> {
                    if (method.getName().equals("accept")) packets.put(packetType.getMethod("id").invoke(args[0]).toString(), (Integer) args[1]);
                    return null;
                });
                details.getMethod("listPackets", visitor).invoke(info, accept);
                if (!first) json.append(',');
                first = false;
                // Keys are state and lowercased direction, such as "login_clientbound". Each value
                // is an object of packet id to number. Commas are written only between entries,
                // tracked by first and firstPacket.
                json.append('"').append(state).append('_').append(direction.toLowerCase(Locale.ROOT)).append("\":{");
                boolean firstPacket = true;
                for (Map.Entry<String, Integer> entry : packets.entrySet()) {
                    if (!firstPacket) json.append(',');
                    firstPacket = false;
                    json.append('"').append(entry.getKey()).append("\":").append(entry.getValue());
                }
                json.append('}');
            }
        }
        json.append('}');
        AtomicFiles.write(p.getDataFolder().toPath().resolve("protocol.json"), json.toString());
        p.getLogger().info("PROTOCOL READY");
    }

    /**
     * Action that may throw checked exceptions, so rejects and later can take lambdas that call
     * throwing methods.
     */
    interface Checked {
        void run() throws Exception;
    }
}
