/*
 * Plays each player job as a script of commands, clicks and chat answers on a Standin server and
 * checks the transcript. run expands a short semicolon syntax into Standin commands, and has
 * checks that the expected fragments appear in order, with ~ standing for the rest of a line.
 * server and quick set up config.yml before the first start; tests that run twice on one server
 * start it again on the same data after editing its files.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The player jobs, typed and clicked on the stand-in. */
class ShopJobsTest {
    static final String A = "[Alex] &6UniversalShop &8> &r";

    // Lines are separated by ";", those naming no player are Alex's, and each click or chat gets the tick in which it acts.
    static String run(Standin server, String lines) throws Exception {
        // A leading ";" lets the first item match too and is dropped by substring(1). For example
        // "join Alex;/shop;click 53;view" becomes join Alex, as Alex /shop, click Alex 53, wait 1,
        // view Alex. The digit lookahead leaves "click Bob 45" alone, and a bare view or inv gets
        // Alex.
        return server.run((";" + lines).replace(";/", ";as Alex /").replaceAll(";(view|inv)(?=;|$)", ";$1 Alex").replaceAll(";click (?=\\d)", ";click Alex ")
                .replaceAll(";((click|chat) [^;]+)", ";$1;wait 1").substring(1).split(";"));
    }

    // Finds the parts in this order; "~" stands for the rest of a line.
    static void has(String out, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Pattern.quote wraps the part in \Q…\E, so each ~ closes the quoting, matches the
            // rest of a line, and reopens it.
            Matcher m = Pattern.compile(Pattern.quote(part).replace("~", "\\E[^\\n]*\\Q")).matcher(out);
            assertTrue(m.find(at), part + "\nafter " + at + " in:\n" + out);
            // The next part must match after this one ends, so the parts are checked in order.
            at = m.end();
        }
    }

    // The jar's config.yml with one replacement, in place before the first start.
    static Standin server(String from, String to) throws Exception { return new Standin().config(from, to); }

    static Standin quick() throws Exception { return new Standin().config(Standin.QUICK); }

    @Test void browse() throws Exception {
        // An empty replacement leaves the jar's config.yml as it is.
        Standin server = server("", "");
        Files.writeString(server.data("menus.yml"), "browse:\n  content-slots: [0,1,2,3,4,5,6,7,8,9]\n");
        String out = run(server, "join Alex;join Bob;/shop;click 53;view;click 45;view;click 46;view;click 2;view;click 47;view;click 48;chat Alex iron;view;click 48;chat Alex cancel;view;/shop deals;click 49;click 41;view;click 52;view");
        // The search answer goes to the prompt only, not to the other players' chat.
        assertFalse(out.contains("Alex: iron"), out);
        has(out,
                "| &82\"~\n  0: COAL", "| &81\"~\n  0: STONE~$2.00 &7Left click | &eSell: $0.50",
                "Categories\"~\n  0: CHEST~Blocks", "2: CHEST~Minerals", "slots)\n  0: COAL", "7: QUARTZ~\n  41:", "&7Minerals",
                "slots)\n  0: SPRUCE_LOG~&6Featured deal\n  1: EMERALD~\n  2: ENDER_PEARL~\n  41:", "&eEnter a product name",
                "slots)\n  0: IRON_INGOT~\n  1: IRON_PICKAXE~\n  41:", "&eInput cancelled.", "no menu open", A + "&aBalance: $100.00", "| &81\"~\n  0: STONE", "no menu open");
    }

    @Test void buy() throws Exception {
        // At $2.00 a stone, $100 allows 50; after 3 are bought for $6.00, $94.00 allows 47, and
        // switching to Sell offers at most the 3 stone held.
        has(run(new Standin(), "join Alex;/shop buy stone 3;view;click 11;inv;/shop balance;/shop;click 0;click 19;view;click 23;chat Alex 5;view;click 24;view;click 26;view;click 15;view"),
                "&7Buy 3 | &6Total: $6.00~Quote expires in 30 seconds.",
                "18: PAPER~&e1 items", "21: PAPER~&e256 items", "&aMaximum: 50", "&eSwitch to Sell", "&aTrade complete: 3 x Stone for $6.00.",
                "0: STONE x3", A + "&aBalance: $94.00", "&7Buy 16 | &6Total: $32.00", "&eEnter the quantity for Stone:", "&7Buy 5 | &6Total: $10.00",
                "&7Buy 47 | &6Total: $94.00", "&7Sell 47 | &6Total: $23.50", "&aMaximum: 3", "| &81\"");
    }

    @Test void sell() throws Exception {
        // Stone sells at $0.50: 4 give $2.00, then 1 more of the 6 left gives $0.50, leaving 5 and
        // a balance of $102.50.
        has(run(quick(), "join Alex;give Alex stone 10;/shop sell stone 4;view;click 11;/shop;click 0 right;view;click 11;inv;/shop balance"),
                "&7Sell 4 | &6Total: $2.00", "4 x Stone for $2.00.", "&7Sell 1 | &6Total: $0.50", "&aMaximum: 6",
                "1 x Stone for $0.50.", "held slot 0:\n  0: STONE x5\n>", A + "&aBalance: $102.50");
    }

    @Test void sellHand() throws Exception {
        // $49.85 is 24.95 + 24.90 for the two diamonds; the 3 dirt are only previewed, so all 5
        // stay.
        has(run(quick(), "join Alex;give Alex dirt 5;give Alex diamond 2;hold Alex 1;/shop sellhand;view;click 11;/shop sellhand;hold Alex 0;/shop sellhand 3;view;inv;/shop balance"),
                "13: DIAMOND~&7Sell 2 | &6Total: $49.85", "2 x Diamond for $49.85.", "&cThe held item has no matching", "13: DIRT~&7Sell 3 | &6Total: $0.30",
                "held slot 0:\n  0: DIRT x5\n>", A + "&aBalance: $149.85");
    }

    @Test void sellAll() throws Exception {
        // Stone 10 × 0.50 and dirt 64 × 0.10 make $11.40; the bow has no price and stays. A second
        // confirm finds no preview, and changing dirt's price after a preview makes the confirm
        // fail, so the last 3 dirt stay. The balance is 100 + 11.40 + 0.30.
        has(run(quick(), "join Alex;give Alex stone 10;give Alex dirt 64;give Alex bow 1;/shop sellall;view;click 11;inv;give Alex dirt 3;/shop sellall;/shop sellall confirm;/shop sellall confirm;give Alex dirt 3;/shop sellall;shop admin price dirt 1 0.2;/shop sellall confirm;inv;/shop balance"),
                "13: BOOK~2 product types\" | &6Total: $11.40", "18: STONE~&e10 items | &6Total: $5.00",
                "19: DIRT~&e64 items | &6Total: $6.40", "&aInventory sale complete: $11.40", "held slot 0:\n  2: BOW x1\n>", "confirm\n" + A + "&aInventory sale complete: $0.30",
                "confirm\n" + A + "&cPreview", "Catalog saved", "confirm\n" + A + "&cPreview", "0: DIRT x3", A + "&aBalance: $111.70");
    }

    @Test void balanceAndPay() throws Exception {
        // 5.5 is taken as $5.50, moving Alex to $94.50 and Bob to $105.50.
        has(run(new Standin(), "join Alex;join Bob;/shop pay Bob 5.5;as Bob /shop balance;/shop balance"), A + "&aSent $5.50 to Bob",
                "[Bob]~&aReceived $5.50 from Alex", "[Bob]~&aBalance: $105.50", A + "&aBalance: $94.50");
    }

    @Test void searchCategoryDealsAndAnyText() throws Exception {
        has(run(new Standin(), "join Alex;/shop search pick;view;/shop category tools;view;/shop deals;view;/shop Nether;view;/shop zzz;view"),
                "slots)\n  0: IRON_PICKAXE~\n  41:", "slots)\n  0: TORCH", "4: DIAMOND_SWORD~\n  41:", "slots)\n  0: SPRUCE_LOG", "2: ENDER_PEARL~\n  41:",
                "slots)\n  0: QUARTZ~\n  41:", "slots)\n  0: PAPER~No matching products");
    }

    @Test void helpAndTabCompletion() throws Exception {
        // Before op the help ends at the language line and admin tab completion is empty; after op
        // the admin commands are listed.
        has(run(new Standin(), "join Alex;/shop help;tab Alex shop s;tab Alex shop buy di;tab Alex shop admin \"\";op Alex;/shop help;tab Alex shop admin r"),
                "&e/shop - browse", "&e/shop pay", "&e/shop language <en|fr|auto>\n>", "* tab: sell sellhand sellall search\n",
                "* tab: dirt diamond diamond_sword\n", "* tab: \n", "&e/shop admin reload", "* tab: remove reload recovery rename\n");
    }

    @Test void productRulesInQuotes() throws Exception {
        // At $100.00 a diamond, ten cost 1000 + 0.2 × (0+…+9) = 1009.00, the next 22 cost 2200 +
        // 0.2 × (10+…+31) = 2290.20, and the 33rd would cost 106.40.
        Standin server = quick();
        // Each diamond bought raises the next one's price by 0.2 %; 32 a day.
        has(run(server, "join Alex;shop admin balance Alex 10000;/shop buy diamond 10;view;click 11;/shop buy diamond 22;click 11;/shop buy diamond 1;view;click 11;/shop;view;/shop buy xp_bottles;view;click 11;/shop buy xp_bottles 2;inv;/shop balance"),
                "Buy 10 | &6Total: $1009.00 | &7Buy quota remaining today: 32", "&aMaximum: 32", "22 x Diamond for $2290.20.",
                "Buy 1 | &6Total: $106.40 | &7Buy quota remaining today: 0", "&aMaximum: 0", "&cYour daily limit",
                "spruce_log | &aBuy: $3.60", "$106.40 &7Left click | &eSell: $26.55~Stock: 32", "15: REDSTONE x1 \"&cCancel\"\n>",
                "Gave 4 [EXPERIENCE_BOTTLE] to Alex", "&cServices can only be purchased one at a time", "0: DIAMOND x32", "1: EXPERIENCE_BOTTLE x4", A + "&aBalance: $6680.80");
        // Next start: a new restock window refills the stock; taxes and a permission discount apply.
        server.edit("shops.yml", "restock-hours: 24", "restock-hours: 1");
        server.edit("config.yml", "buy-tax-percent: 0\nsell-tax-percent: 0\n", "buy-tax-percent: 10\nsell-tax-percent: 20\npermission-discounts:\n  universalshop.vip: 25\n");
        // The 10% buy tax turns stone's $2.00 into $2.20 and the diamond's $106.40 into $117.04;
        // the 20% sell tax turns $0.50 into $0.40 and $26.55 into $21.24. With the vip discount, 2
        // stone cost 4.00 × 0.75 × 1.1 = $3.30.
        has(run(server, "join Alex;/shop;view;perm Alex universalshop.vip true;/shop buy stone 2;view"), "$2.20 &7Left click | &eSell: $0.40",
                "$117.04 &7Left click | &eSell: $21.24~Stock: 64", "&7Buy 2 | &6Total: $3.30");
    }

    @Test void shopSigns() throws Exception {
        // Only the op Ann can place [ushop] signs, the tag is matched without case, and an unknown
        // product cancels the sign; using a product sign opens that product's buy quote.
        has(run(new Standin(), "join Alex;join Ann;op Ann;sign Alex 1 64 1 [ushop]|;sign Ann 1 64 1 [ushop]|;sign Ann 2 64 1 [UShop]|diamond;sign Ann 3 64 1 [ushop]|nosuch;use Alex 1 64 1;view;use Alex 2 64 1;view"),
                "&cOnly administrators~\n* sign at 1 64 1 cancelled", "* sign at 1 64 1: &6[UShop] |  | Right-click to shop",
                "* sign at 2 64 1: &6[UShop] | diamond |", "nosuch\n* sign at 3 64 1 cancelled", "| &81\"~\n  0: STONE", "13: DIAMOND~&7Buy 1 | &6Total: $100.00");
    }

    /**
     * Bob buys Alex's 5 stone for $3.00 while Alex is away, so Alex rejoins to $102.94, the $3.00
     * less $0.06 tax, with one notice waiting. After quitting, chat iron reaches Bob as plain
     * chat.
     */
    @Test void joinNoticeAndQuit() throws Exception {
        // The balance line runs at tick 39 after the join, the notice at 40; quitting drops preview and prompt.
        has(run(new Standin(), "join Alex;join Bob;give Alex stone 10;/shop market list 5 3;quit Alex;as Bob /shop market;click Bob 0;click Bob 11;join Alex;wait 37;/shop balance;wait 1;/shop sellall;quit Alex;join Alex;/shop sellall confirm;/shop;click 48;quit Alex;join Alex;chat Alex iron;view;inv"),
                "&aBalance: $102.94\n" + A + "&eYou have 1 market notifications.", "confirm\n" + A + "&cPreview", "[Bob] Alex: iron", "no menu open", "0: STONE x5\n");
    }

    @Test void refusalsGiveTheirReasonAndChangeNothing() throws Exception {
        Standin server = server("disabled-commands: []", "disabled-commands: [sellall]");
        // Each refusal leaves both balances at $100.00; the 2304 dirt fill the inventory so that
        // bought stone has no room.
        has(run(server, "join Alex;join Bob;gamemode Alex creative;/shop buy stone;gamemode Alex survival;/shop sellall;perm Alex universalshop.use false;/shop;perm Alex universalshop.use unset;perm Alex universalshop.buy false;/shop buy stone;click 11;perm Alex universalshop.buy unset;/shop buy diamond_sword;click 11;/shop buy stone 0;/shop buy;/shop pay Bob 1.005;/shop buy stone;click 23;chat Alex abc;give Alex dirt 2304;/shop buy stone;click 11;/shop balance;as Bob /shop balance"),
                "&cSwitch out of Creative mode", "&cThis command/action is disabled~: sellall",
                "&cYou do not have permission to use the shop", "&cYou do not have permission for this", "&cYou do not have enough money",
                "&cInvalid quantity.", "&cUsage: /shop buy <id> [amount]", "&cAmounts must have at most two decimal", "&cEnter a whole number",
                "&cYour inventory does not have enough space", A + "&aBalance: $100.00", "[Bob]~&aBalance: $100.00");
        // The world edit takes effect at the next start, which blocks /shop in that world.
        server.edit("config.yml", "disabled-worlds: []", "disabled-worlds: [world]");
        has(run(server, "join Alex;/shop"), "&cShops are disabled in this world.");
    }
}
