/*
 * Runs the player market as scripted sessions of two or more players on a Standin server and
 * checks the transcript. Listing ids are pulled from confirmation lines by ids, menu snapshots by
 * views, and chat lines are built by say. Tests that call run twice on one server start it again
 * on the same data, so listings, balances and notices must survive between runs. The cases cover
 * escrow on listing, browsing, buying with a seller tax, cancelling, Vault credit claims, join
 * notices, events seen by another plug-in, and refusals.
 */
package fr.obrolor.universalshop;

import static fr.obrolor.universalshop.Standin.QUICK;
import static fr.obrolor.universalshop.Standin.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The player market (jobs.md 1.8), run by two players on the stand-in. */
class MarketTest {
    /**
     * The UUID string the committed event description is expected to carry for Alex.
     */
    static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";

    @Test void listEscrowsTheHeldItemsByCommandAndMenu() throws Exception {
        Standin server = new Standin().config(QUICK);
        // Alex lists 4 diamonds by command, then holds slot 1, which holds the stone, and lists 10
        // of it through the menu by answering a quantity and then a price in chat.
        String out = server.run("join Alex", "give Alex DIAMOND 10", "give Alex STONE 64", "as Alex /shop market list 4 5.00", "inv Alex", "hold Alex 1",
                "as Alex /shop market", "click Alex 41", "wait 1", "chat Alex 10", "chat Alex 2.50", "view Alex", "click Alex 11", "wait 1", "view Alex", "inv Alex", "stop");
        List<String> ids = ids(out), views = views(out);
        assertEquals(2, ids.size(), out);
        // The first inventory shows the 4 diamonds gone as soon as the listing is made, the second
        // the 10 stone gone after publishing.
        has(out, "0: DIAMOND x6\n  1: STONE x64", "0: DIAMOND x6\n  1: STONE x54", say("Alex", "&eEnter the total price for all 10 items:"));
        has(views.get(0), "13: STONE x1 | &e10 items | &6Total: $2.50", "11: EMERALD x1 \"&aPublish listing\"");
        // After publishing, the player's own listings show, newest first.
        has(views.get(1), "0: STONE x1 | &8#" + ids.get(1) + " | &7Seller: Alex | &e10 items | &6Total: $2.50", "1: DIAMOND x1 | &8#" + ids.get(0) + " | &7Seller: Alex | &e4 items | &6Total: $5.00");
        // An all-digit id is written as a quoted key.
        has(Files.readString(server.data("state.yml")).replace("'", ""), ids.get(0) + ":", ids.get(1) + ":", "quantity: 10", "price: 250");
    }

    @Test void browseSearchesSortsAndPages() throws Exception {
        Standin server = new Standin().config(QUICK);
        Files.createDirectories(server.data(""));
        // With only two content slots, three listings fill two pages.
        Files.writeString(server.data("menus.yml"), "market:\n  content-slots: [0, 1]\n");
        String out = server.run("join Alex", "join Bob", "give Alex DIAMOND 10", "give Bob STONE 10", "as Alex /shop market list 1 1", "as Bob /shop market list 2 3",
                "as Alex /shop market list 3 2", "as Bob /shop market 2", "view Bob", "click Bob 45", "wait 1", "view Bob", "click Bob 39", "wait 1", "view Bob",
                "click Bob 38", "wait 1", "chat Bob stone", "view Bob", "click Bob 36", "wait 1", "view Bob", "click Bob 37", "wait 1", "view Bob", "click Bob 40", "wait 1", "view Bob");
        // id 0 is 1 diamond for $1, id 1 is 2 stone for $3 and id 2 is 3 diamonds for $2.
        List<String> id = ids(out), v = views(out);
        // Newest first, two a page: page 2 holds the oldest listing.
        has(v.get(0), "0: DIAMOND x1 | &8#" + id.get(0), "Previous page"); assertFalse(v.get(0).contains("  1: "), v.get(0));
        has(v.get(1), "0: DIAMOND x1 | &8#" + id.get(2), "1: STONE x1 | &8#" + id.get(1) + " | &7Seller: Bob", "&eClick to reclaim", "&eClick to review purchase", "Next page", "Sort: newest");
        // Sorting by price puts id 0 ($1) before id 2 ($2), leaving id 1 ($3) off this page.
        has(v.get(2), "0: DIAMOND x1 | &8#" + id.get(0), "1: DIAMOND x1 | &8#" + id.get(2), "Sort: price");
        has(v.get(3), "0: STONE x1 | &8#" + id.get(1)); assertFalse(v.get(3).contains("  1: "), v.get(3));
        has(v.get(4), "0: STONE x1 | &8#" + id.get(1)); assertFalse(v.get(4).contains("  1: "), v.get(4));
        has(v.get(5), "0: PAPER x1 \"&eNo matching listings\"");
        has(v.get(6), "0: DIAMOND x1 | &8#" + id.get(2), "1: STONE x1 | &8#" + id.get(1), "Sort: newest");
    }

    @Test void buyPaysTheSellerLessTaxAndDelivers() throws Exception {
        Standin server = new Standin().config(QUICK);
        // The first run lists 4 diamonds for $5.00, then holds the stone and lists 10 for $2.
        List<String> id = ids(server.run("join Alex", "give Alex DIAMOND 10", "give Alex STONE 10", "as Alex /shop market list 4 5.00", "hold Alex 1", "as Alex /shop market list 10 2"));
        // Bob buys id 0 by command and id 1 through the menu, where slot 0 holds the newest
        // listing.
        String out = server.run("join Alex", "join Bob", "as Bob /shop market buy " + id.get(0) + " confirm", "as Bob /shop market", "click Bob 0", "wait 1", "view Bob", "click Bob 11", "wait 1",
                "inv Bob", "as Bob /shop balance", "as Alex /shop balance", "as Alex /shop market notices");
        has(views(out).get(0), "11: EMERALD x1 \"&aBuy for $2.00\"", "13: STONE x1 | &e10 items");
        // Bob pays 5.00 + 2.00 from $100, leaving $93.00.
        has(out, "0: DIAMOND x4\n  1: STONE x10", say("Bob", "&aBalance: $93.00"), say("Alex", "&aBalance: $106.86"), // 2% tax: 4.90 + 1.96
                say("Alex", "&e"), "Sold listing " + id.get(0) + " to Bob for $4.90.", "Sold listing " + id.get(1) + " to Bob for $1.96.");
    }

    @Test void cancelReturnsTheItemsToTheSeller() throws Exception {
        Standin server = new Standin().config(QUICK);
        String id = ids(server.run("join Alex", "give Alex DIAMOND 10", "as Alex /shop market list 4 5.00")).get(0);
        // After the cancel, Bob's buy of the same id finds nothing and Alex's balance stays at
        // $100.00.
        String out = server.run("join Alex", "join Bob", "as Alex /shop market cancel " + id + " confirm", "inv Alex", "as Bob /shop market buy " + id + " confirm", "as Alex /shop balance");
        has(out, say("Alex", "&aMarket transaction complete."), "0: DIAMOND x10", say("Bob", "&cThat listing no longer exists."), say("Alex", "&aBalance: $100.00"));
    }

    @Test void claimCollectsVaultCredit() throws Exception {
        // config takes pairs of texts to replace: the economy switch, then the QUICK pair.
        Standin server = new Standin().config("economy: INTERNAL", "economy: VAULT", QUICK[0], QUICK[1]);
        List<String> vault = List.of("-Dstandin.vault=true");
        // The JVM flag is passed to every run that needs Vault.
        String id = ids(server.run(vault, "join Alex", "give Alex DIAMOND 10", "as Alex /shop market list 4 5.00")).get(0);
        String out = server.run(vault, "join Alex", "join Bob", "eco Bob 100", "as Bob /shop market buy " + id + " confirm", "as Alex /shop market", "view Alex", "click Alex 42", "wait 1",
                "as Alex /shop market claim", "as Alex /shop balance", "as Bob /shop balance");
        has(views(out).get(0), "&7Unclaimed earnings: $4.90");
        // The $4.90 is the $5.00 price less the 2% seller tax, and Alex's Vault balance starts at
        // $0.
        has(out, say("Alex", "&aCollected marketplace credit: $4.90"), say("Alex", "&aClaimed 0 item stacks and available seller earnings."), say("Alex", "&aBalance: $4.90"), say("Bob", "&aBalance: $95.00"));
        // The credit is collected once, by the menu click, so the later claim command adds
        // nothing.
        assertEquals(1, out.split("Collected marketplace credit").length - 1, out);
        // Returning expired listings needs an expiry in the past, which only ServerTests' live phase can stage (ST:525-535).
    }

    @Test void noticesShowAtJoinAndClearWhenRead() throws Exception {
        Standin server = new Standin().config(QUICK);
        String id = ids(server.run("join Alex", "give Alex DIAMOND 10", "as Alex /shop market list 4 5.00")).get(0);
        // Bob buys before Alex joins in the same run; the 41-tick waits give the delayed join
        // notice time to appear.
        String out = server.run("join Bob", "as Bob /shop market buy " + id + " confirm", "join Alex", "wait 41", "as Alex /shop market", "view Alex", "click Alex 43", "wait 1",
                "as Alex /shop market notices", "quit Alex", "join Alex", "wait 41");
        has(out, say("Alex", "&eYou have 1 market notifications. /shop market notices"), "Sale notifications: 1", say("Alex", "&a"), "Sold listing " + id + " to Bob for $4.90.",
                say("Alex", "&7No new market notifications."));
        // Only the join notice has ". " after "market notifications", so rejoining after the
        // notices were read shows no second one.
        assertEquals(1, out.split("market notifications\\. ").length - 1, out);
    }

    @Test void eventsReachAnotherPluginWhichCanVeto() throws Exception {
        Standin server = new Standin().config(QUICK);
        String spy = "fr/obrolor/universalshop/MarketSpy.class";
        // The spy plug-in is packed from its compiled test class with a plugin.yml that depends on
        // UniversalShop, so the server loads it next to the shop.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(server.dir.resolve("plugins/MarketSpy.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml")); jar.write("name: MarketSpy\nmain: fr.obrolor.universalshop.MarketSpy\nversion: 1\ndepend: [UniversalShop]\n".getBytes());
            jar.putNextEntry(new JarEntry(spy)); jar.write(Files.readAllBytes(Path.of("target/test-classes", spy)));
        }
        // Veto lists and then tries to buy Alex's listing through the menu; Alex then cancels the
        // listing through the menu.
        String out = server.run("join Alex", "join Veto", "give Alex DIAMOND 3", "give Veto DIAMOND 3", "as Alex /shop market list 1 1", "as Veto /shop market list 1 1", "inv Veto",
                "as Veto /shop market", "click Veto 0", "wait 1", "click Veto 11", "wait 1", "as Veto /shop balance", "as Alex /shop market", "click Alex 0", "wait 1", "click Alex 11", "wait 1", "inv Alex");
        String id = ids(out).get(0);
        // "1 100" means a quantity of 1 and a total of 100 cents, the $1 price.
        has(out, "[INFO] [MarketSpy] market LIST " + id + " 1 100", "[INFO] [MarketSpy] committed MARKET LIST " + ALEX + " id=" + id,
                say("Veto", "&cThis market transaction was cancelled by a server rule."), "0: DIAMOND x3\n> as Veto", "[INFO] [MarketSpy] market BUY " + id + " 1 100",
                say("Veto", "&aBalance: $100.00"), "[INFO] [MarketSpy] market CANCEL " + id, "[INFO] [MarketSpy] committed MARKET CANCEL " + ALEX + " id=" + id, "0: DIAMOND x3\n[INFO] [MarketSpy] Disabling");
        // Veto's listing and Veto's purchase are both vetoed.
        assertEquals(2, out.split("was cancelled by a server rule").length - 1, out);
        // Only Alex's LIST and CANCEL are committed.
        assertEquals(2, out.split("MarketSpy\\] committed").length - 1, out);
    }

    @Test void refusals() throws Exception {
        // The config pairs raise min-price to 1 and allow one listing for each player.
        Standin server = new Standin().config("min-price: 0.01", "min-price: 1", "max-listings-per-player: 10", "max-listings-per-player: 1", QUICK[0], QUICK[1]);
        String out = server.run("join Alex", "join Bob", "give Alex DIAMOND 10", "as Alex /shop market list 1 0.50", "as Alex /shop market list 2 500", "as Alex /shop market list 1 5",
                "as Bob /shop market list 1 5", "as Bob /shop market", "click Bob 41", "wait 1", "as Bob /shop market", "click Bob 0", "wait 1", "click Bob 11", "wait 1", "as Bob /shop balance");
        String id = ids(out).get(0);
        // Alex's $0.50 listing is below the minimum and the $5 one would be a second listing; only
        // the $500 listing is made, and Bob cannot pay for it.
        has(out, say("Alex", "&cThe listing price is below the configured minimum."), say("Alex", "&cCancel an existing listing before creating another."),
                say("Bob", "&cHold the item to list."), say("Bob", "&cHold an item to list."), say("Bob", "&cYou do not have enough money."), say("Bob", "&aBalance: $100.00"));
        out = server.run("join Alex", "as Alex /shop market buy " + id + " confirm");
        has(out, say("Alex", "&cUse /shop market cancel to reclaim your own listing."));
        server.edit("config.yml", "market:\n  enabled: true", "market:\n  enabled: false");
        out = server.run("join Alex", "join Bob", "give Bob STONE 5", "as Bob /shop market list 1 5", "as Bob /shop market buy " + id + " confirm", "as Alex /shop market cancel " + id + " confirm", "inv Alex");
        // Bob's listing and Bob's buy are both refused while the market is disabled.
        assertEquals(2, out.split("The player market is disabled for this economy\\.").length - 1, out);
        // Cancelling still works while the market is disabled and returns all 10 diamonds.
        has(out, say("Alex", "&aMarket transaction complete."), "0: DIAMOND x10");
        // An expired listing's refusal ("This listing has expired.") needs a past expiry, staged only by ServerTests (ST:347-352).
    }

    private static List<String> ids(String out) {
        // Ids are the eight hex digits after either the command's confirmation or a menu line.
        List<String> ids = new ArrayList<>(); Matcher m = Pattern.compile("(?:Listing created: |Listing #)([0-9a-f]{8})").matcher(out);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }
    /**
     * Echoed commands begin with "> " on a new line, so each block after a split is one command
     * and its output; only the view blocks are kept.
     */
    private static List<String> views(String out) { return Arrays.stream(out.split("\n> ")).filter(b -> b.startsWith("view ")).toList(); }
    /**
     * The full chat line a player receives from the shop.
     */
    private static String say(String who, String text) { return "[" + who + "] &6UniversalShop &8> &r" + text; }
}
