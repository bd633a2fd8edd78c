/*
 * Checks the admin side of the shop end to end: each test feeds console and player lines to a
 * Standin through run, matches the printed text with has or the n counter, and then reads the
 * YAML, backup or recovery files the commands saved. Settings changed through clicks or manage
 * subcommands are expected in config.yml and state.yml, so each test checks both what is shown and
 * what is stored.
 */
package fr.obrolor.universalshop;

import static fr.obrolor.universalshop.Standin.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;

class AdminTest {
    /**
     * Counts how often text occurs in out. text is a regular expression, so callers escape "|" as
     * "\\|". The -1 limit keeps trailing empty pieces: "a|b|" split on "\\|" gives three pieces, a
     * count of 2, even when out ends with a match.
     */
    static int n(String out, String text) { return out.split(text, -1).length - 1; }
    static final String AS = "as Alex /shop ", AD = "shop admin ";
    static String file(Standin s, String name) throws Exception { return Files.readString(s.data(name)); }

    @Test void dashboard() throws Exception {
        Standin s = new Standin();
        String c = "click Alex ", w = "wait 1";
        // The slot 16 label and config.yml afterwards show that these clicks turn analytics on and
        // close the shop, with maintenance: true matching the shown shop: CLOSED, and export a
        // sales file.
        has(s.run("join Alex", "op Alex", AS + "admin", c + 16, w, "view Alex", c + 51, w, c + 45, w, c + 47, w, c + 4, w, "view Alex"),
                "16: EMERALD x1 \"&aanalytics: ON\"", "shop: CLOSED", "&ediamond: 64 / 64", "Exported sales-", "views \"&8Catalog editor");
        has(file(s, "config.yml"), "analytics:\n    enabled: true", "maintenance: true");
    }

    @Test void manage() throws Exception {
        Standin s = new Standin();
        String m = AD + "manage ";
        // Stock set to 5 is brought back to the 64 maximum by restock all, and reset-demand leaves
        // demand 0 in state.yml. Pause and category-pause must appear in config.yml.
        has(s.run(AD + "stock diamond 5", m + "stock", m + "restock all", m + "stock", m + "reset-demand diamond", m + "pause stone",
                m + "category-pause Farming", m + "enable analytics", m + "report", m + "status"),
                "diamond: 5 / 64", "diamond: 64 / 64", "Exported sales-", "&eanalytics: ON", "&eproduct-rules: ON");
        has(file(s, "config.yml"), "stone:\n        paused: true", "paused-categories:\n    - Farming");
        has(file(s, "state.yml"), "    stock: 64\n    demand: 0\n");
    }

    @Test void modulesRuleTrades() throws Exception {
        Standin s = new Standin();
        s.run("stop");
        // The server is stopped before its files are edited. The next run starts with a 50 percent
        // campaign on glass, rules for stone and gravel, a daily spend of 150, a 20 percent tier
        // once anything is spent, and COAL protected from sale.
        s.edit("config.yml", "  campaigns:\n", "  campaigns:\n    entries: {c: {discount-percent: 50, starts: '2000-01-01T00:00:00Z', ends: '2100-01-01T00:00:00Z', products: [glass]}}\n");
        s.edit("config.yml", "enabled: false", "enabled: true"); // every module
        s.edit("config.yml", "paused-categories: []", "entries: {stone: {min-order: 2, cooldown-seconds: 60}, gravel: {global-daily-buy: 3}}");
        s.edit("config.yml", "daily-spend: 0", "daily-spend: 150");
        s.edit("config.yml", "tiers: []", "tiers: [{spent: 1, discount-percent: 20}]");
        s.edit("config.yml", "materials: []", "materials: [COAL]");
        String c = "click Alex 11", w = "wait 8", b = AS + "buy ";
        // Buying 1 diamond from 13 leaves 12, which triggers the low-stock warning, at the full
        // $100.00. The 2 stone at $2.00 then get the tier: 4.00 x 0.8 = $3.20. One stone is under
        // min-order 2, the repeated stone order hits the cooldown, 4 gravel exceed the daily 3 and
        // 20 bread exceed the 150 budget. Glass is viewed but never confirmed, so stats show 3
        // bought for 100 + 3.20.
        has(s.run("join Alex", "give Alex COAL 1", AD + "balance Alex 1000", AD + "stock diamond 13", b + "diamond 1", c, w, b + "stone 1", c, w, b + "stone 2", c, w,
                b + "stone 2", c, w, b + "gravel 4", c, w, b + "bread 20", c, w, AS + "sell coal 1", c, w, b + "glass 1", "view Alex",
                AS + "stats", AS + "favorite glass", AS + "favorites", "view Alex", AD + "manage close", b + "dirt 2", c, w),
                "Low shop stock: diamond = 12 / 64", "Diamond for $100.00", "order limits.", "2 x Stone for $3.20", "on cooldown", "product quota",
                "budget has been", "protected from", "Total: $1.50", "Bought: 3 | Sold: 0 | Spent: $103.20", "0: GLASS", "currently closed.");
    }

    @Test void commandPolicy() throws Exception {
        Standin s = new Standin();
        // Once pay is enabled again, it gets as far as the target lookup, which fails only because
        // Bob never joined.
        s.run(AD + "command disable pay");
        has(file(s, "config.yml"), "disabled-commands:\n- pay");
        has(s.run("join Alex", AS + "pay Bob 1", AD + "command enable pay", AS + "pay Bob 1"), "administrator: pay", "not online.");
        has(file(s, "config.yml"), "disabled-commands: []");
    }

    @Test void historyExportBackupDiagnose() throws Exception {
        Standin s = new Standin();
        // 0-0-0-0-1 is read as a UUID, and its balance of 5 shows as 500 cents. Filtered by
        // balance, the history must leave out the INITIALIZE entry that the unfiltered history in
        // scopes shows.
        String out = s.run(AD + "balance 0-0-0-0-1 5", AD + "history balance 1", AD + "history csv balance",
                AD + "export", AD + "backup", AD + "diagnose");
        has(out, " COMMITTED [", "-000000000001 cents=500", "Exported audit-", "Exported state-", "sequence=2, checkpoint=2");
        assertFalse(out.contains("INITIALIZE"), out);
        try (var f = Files.list(s.data("backups")); ZipFile zip = new ZipFile(f.findFirst().get().toFile())) {
            assertNotNull(zip.getEntry("state.yml"));
        }
    }

    @Test void recoveryAfterFailedDelivery() throws Exception {
        Standin s = new Standin();
        s.run("stop");
        // The delivery command names an item that does not exist, so delivery fails and the
        // balance stays locked. After recovery commit confirm it reads 100 - 1 = $99.00,
        // pending.yml is gone and recovery/ remains.
        s.edit("shops.yml", "products:\n", "products:\n  broken: {material: PAPER, buy: 1, commands: ['give {player} nothing 1']}\n");
        has(s.run("join Alex", AS + "buy broken 1", "click Alex 11", "wait 2", AS + "balance", AD + "recovery",
                AD + "recovery commit confirm", AS + "balance"), "A delivery command failed", "locked pending",
                " broken x1 cents=100 [", "Trading unlocked.", "Balance: $99.00");
        assertTrue(Files.exists(s.data("recovery")) && !Files.exists(s.data("pending.yml")));
    }

    @Test void reloadKeepsRunningValuesOnBadEdit() throws Exception {
        // Lines of the form @file|old|new edit a data file mid-run. The second reload carries the
        // GBP edit but is refused for items: 0, and the last reload is refused for rows: 9. Both
        // buy views must therefore show Sure, Rock and EUR2.00, a count of 2 each.
        String v = AS + "buy stone 1", out = new Standin().run("join Alex", "@config.yml|\"$\"|EUR", "@shops.yml|name: Stone|name: Rock",
                "@menus.yml|{}|confirm: {title: Sure}", AD + "reload", v, "view Alex", "@config.yml|EUR|GBP", "@config.yml|items: 2304|items: 0", AD + "reload",
                "@config.yml|items: 0|items: 2304", "@shops.yml|Rock|Rock\n    stock: -5", AD + "reload", "@menus.yml|title: Sure|rows: 9", AD + "reload", v, "view Alex");
        has(out, "catalog reloaded.", "max-transaction-items must be", "rows must be 1 through 6");
        assertEquals(2, n(out, "views \"Sure\""), out);
        assertEquals(2, n(out, "\"&fRock\" \\| &7Buy 1 \\| &6Total: EUR2.00"), out);
    }

    @Test void balanceAndStock() throws Exception {
        has(new Standin().run("join Alex", AD + "balance Alex 12.34", AS + "balance", AD + "balance Alex -1", AD + "stock diamond 65"),
                "Balance: $12.34", "Amount is outside", "Stock must be between");
    }

    @Test void catalogCommands() throws Exception {
        Standin s = new Standin();
        // Each of the six catalog commands, add through remove, saves shops.yml and prints the
        // save message once, so the count must be exactly 6.
        assertEquals(6, n(s.run("join Alex", "op Alex", "give Alex DIAMOND_SWORD 1", AS + "admin add sword 10 5 Weapons", AD + "price sword 12 -1",
                AD + "duplicate sword sword2", AD + "rename sword2 Super Sword", AD + "category sword2 Fancy", AD + "remove sword"),
                "Catalog saved. Previous file: shops.yml.bak"));
        has(file(s, "shops.yml"), "name: Super Sword\n    buy: '12'\n    sell: '-1'\n    category: Fancy\n");
        // shops.yml.bak holds the catalog as it was before the last save, the remove, so only the
        // backup still lists sword.
        assertTrue(file(s, "shops.yml.bak").contains("  sword:\n") && !file(s, "shops.yml").contains("  sword:\n"));
    }

    @Test void scopes() throws Exception {
        // At first Bob holds only the history permission. History works, restock and export name
        // the permission they need, and the panel shows only the slot 46 book. Granting
        // universalshop.admin then lets export through.
        String a = "as Bob /shop admin", out = new Standin().run("join Bob", "perm Bob universalshop.admin.history true", a + " history 1", a + " manage restock all",
                a + " export", a, "view Bob", "perm Bob universalshop.admin true", a + " export");
        has(out, "INITIALIZE ECONOMY", "required: universalshop.admin.stock", "required: universalshop.admin.backup", "46: BOOK", "Exported state-");
        assertFalse(out.contains("10: REDSTONE") || out.contains("45: CHEST"), out);
    }
}
