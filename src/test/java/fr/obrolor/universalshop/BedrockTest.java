/*
 * Plays Bedrock players through the shop's form screens. Each form line answers the open form with
 * a button index or with input text, and the printed FORM blocks list the buttons the player was
 * offered. The tests check that buttons follow prices, disabled commands and modules, and that
 * trades, market listings and the admin panel work from forms. They also check that stale or
 * out-of-range answers print nothing, and that turning bedrock off in config.yml brings back chest
 * menus and chat prompts.
 */
package fr.obrolor.universalshop;

import static fr.obrolor.universalshop.Standin.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A Bedrock player (Floodgate/Cumulus stand-in) uses the shop through native forms, answered with `form` lines. */
class BedrockTest {
    /** The line printed nothing: the next console line follows at once. */
    private static void silent(String out, String line, String next) { has(out, "> " + line + "\n> " + next + "\n"); }

    @Test void browseProductConfirmBuysAndFavorites() throws Exception {
        // The main menu's fixed buttons start at 12, after the product entries. After op, button
        // 21 opens the catalog editor, which is still a chest view even for a Bedrock player.
        String out = new Standin().run("join Bob bedrock", "op Bob", "shop admin manage enable personal", "as Bob /shop",
                "form Bob 12", "form Bob 12", "form Bob 14", "as Bob /shop",
                "form Bob 0", "form Bob 2", "form Bob 0", "form Bob 2", "form Bob 6", "form Bob 7", "form Bob 8",
                "form Bob 18", "form Bob 0", "form Bob 0", "form Bob 2", "form Bob 0", "inv Bob",
                "form Bob 7", "form Bob 10", "as Bob /shop", "form Bob 21", "wait 1", "view Bob");
        // Worked numbers at $2.00 buy and $0.50 sell: 16 stone cost 16 x 2.00 = $32.00 and leave
        // 100 - 32 = $68.00, and the 50 x Stone sale preview totals 50 x 0.50 = $25.00.
        has(out, "[Bob]   [12] Next page\n[Bob]   [13] Categories\n[Bob]   [14] Featured deals\n[Bob]   [15] Player market\n[Bob]   [16] Sell inventory\n"
                + "[Bob]   [17] Search\n[Bob]   [18] Favorites\n[Bob]   [19] Recently traded\n[Bob]   [20] Sort products\n[Bob]   [21] Catalog editor\n[Bob]   [22] Close",
                "FORM UniversalShop | 2", "[Bob]   [12] Previous page", "[Bob]   [4] Featured deals",
                "[Bob] FORM Stone\n", "[Bob]   [0] Buy - $2.00\n[Bob]   [1] Sell - $0.50\n[Bob]   [2] Toggle favorite\n[Bob]   [3] Back",
                "Favorites updated: [stone]", "Buy 1 x Stone", "Buy 16 x Stone", "Buy 50 x Stone", "Sell 50 x Stone\n[Bob]   Total: $25.00",
                "[Bob]   [0] Stone | Blocks\n[Bob]   [1] Categories", "Trade complete: 16 x Stone for $32.00.", "Balance: $68.00", "0: STONE x16",
                "views \"&8Catalog editor | 1\"");
        silent(out, "form Bob 10", "as Bob /shop"); // Close
    }

    /** Buttons exist only for priced, enabled actions, and each index still runs its own action. */
    @Test void buttonsFollowPricesAndDisabledActions() throws Exception {
        // A bow has no sell price, so its form has only Buy and Back. Selling stone that Bob does
        // not hold gives the no-quantity message. Once buy and market are disabled, Player market
        // leaves the main menu, and stone offers Sell at index 0, which must still sell.
        String out = new Standin().run("join Bob bedrock", "as Bob /shop search bow", "form Bob 0", "as Bob /shop buy xp_bottles",
                "as Bob /shop sell stone", "form Bob 6", "shop admin command disable buy", "shop admin command disable market",
                "as Bob /shop stone", "form Bob 0", "form Bob 0");
        has(out, "[Bob] FORM Bow\n", "[Bob]   [0] Buy - $20.00\n[Bob]   [1] Back", "Buy 1 x 4 Bottles o' Enchanting",
                "[Bob]   [0] Confirm purchase\n[Bob]   [1] Cancel\n", "No quantity can be traded with your current money, items, stock and quotas.",
                "[Bob]   [4] Featured deals\n[Bob]   [5] Sell inventory", "[Bob]   [0] Sell - $0.50\n[Bob]   [1] Back", "[Bob]   Sell 1 x Stone");
    }

    @Test void categoriesSortAndSellInventoryForms() throws Exception {
        // Sell inventory prices everything held: 10 stone at $0.50 make $5.00 and 5 dirt add
        // $0.50. So $5.50 is paid, the balance becomes $105.50 and the inventory ends empty.
        String out = new Standin().run("join Bob bedrock", "shop admin manage enable personal", "give Bob stone 10", "give Bob dirt 5",
                "as Bob /shop", "form Bob 13", "form Bob 1", "form Bob 16", "form Bob 1", "form Bob 12", "form Bob 0", "inv Bob", "wait 1");
        has(out, "FORM UniversalShop | Categories\n[Bob]   Choose a category.\n[Bob]   [0] Blocks\n[Bob]   [1] Farming",
                "[Bob]   [0] Wheat | Farming", "FORM UniversalShop | Sort\n[Bob]   [0] Catalog order\n[Bob]   [1] Name\n[Bob]   [2] Buy price\n[Bob]   [3] Back",
                "[Bob]   [0] Apple | Farming\n[Bob]   [1] Bread | Farming", "FORM UniversalShop | Sell inventory\n[Bob]   {stone=10, dirt=5}\n[Bob]   Total: $5.50",
                "Inventory sale complete: $5.50", "Balance: $105.50", "* Bob inventory, held slot 0:\n> wait 1");
    }

    @Test void marketListingAndListConfirmForms() throws Exception {
        // Bob lists 3 of his 5 diamonds for $12.50 in total and keeps 2. Cy pays the full amount
        // (100 - 12.50 = $87.50), while Bob receives $12.25, which is $0.25 less than the price.
        String out = new Standin().run("join Bob bedrock", "join Cy bedrock", "give Bob diamond 5", "as Bob /shop market",
                "form Bob 5", "form Bob input 3", "form Bob input 12.50", "form Bob 0", "inv Bob",
                "as Cy /shop market", "form Cy 0", "form Cy 0", "inv Cy", "as Cy /shop balance", "as Bob /shop balance");
        has(out, "[Bob]   [5] List held item", "input: How many held items do you want to list?", "input: Enter the total price for all 3 items:",
                "FORM UniversalShop | Create Listing\n[Bob]   DIAMOND\n[Bob]   3 items\n[Bob]   Total: $12.50\n[Bob]   [0] Publish listing",
                "[Bob]   [0] DIAMOND x3 | $12.50 | Bob", "0: DIAMOND x2", "[Cy] FORM UniversalShop | Market Confirm", "[Cy]   Seller: Bob",
                "[Cy]   [0] Confirm purchase\n[Cy]   [1] Cancel", "Market transaction complete.", "0: DIAMOND x3",
                "[Cy] &6UniversalShop &8> &r&aBalance: $87.50", "[Bob] &6UniversalShop &8> &r&aBalance: $112.25");
    }

    @Test void adminPanelForm() throws Exception {
        Standin server = new Standin();
        // Button 6 toggles analytics and 10 closes the server shop, so Cy's buy form offers a
        // maximum of 0 and ends in an error. Bob's later buttons reopen the shop, restock to 64 /
        // 64, show an empty report and open the chest catalog editor.
        String out = server.run("join Bob bedrock", "join Cy bedrock", "op Bob", "as Bob /shop admin", "form Bob 6", "form Bob 10",
                "as Cy /shop buy stone", "form Cy 0", "form Bob 9", "form Bob 11", "form Bob 12", "form Bob 14", "wait 1", "view Bob");
        has(out, "[Bob]   [6] analytics: OFF", "[Bob]   [6] analytics: ON", "Server shop: CLOSED", "[Cy]   [6] Maximum: 0",
                "[Cy] &6UniversalShop &8> &r&c", "Server shop: OPEN", "diamond: 64 / 64", "No recorded shop activity.", "views \"&8Catalog editor | 1\"");
        // The analytics toggle made from the form must reach config.yml as well.
        assertTrue(Files.readString(server.data("config.yml")).contains("analytics:\n    enabled: true"));
    }

    @Test void textInputFormsReplaceChatPrompts() throws Exception {
        // Search, quantity and the chest editor's search all ask through input forms. 3 buys 3
        // dirt, abc is refused with the 1 to 2304 range, and cancel ends the search without any
        // output.
        String out = new Standin().run("join Bob bedrock", "op Bob", "as Bob /shop", "form Bob 17", "form Bob input dirt",
                "form Bob 0", "form Bob 0", "form Bob 5", "form Bob input 3", "form Bob 5", "form Bob input abc",
                "as Bob /shop", "form Bob 17", "form Bob input cancel", "as Bob /shop admin editor", "wait 1",
                "click Bob 46", "form Bob input dirt", "wait 1", "view Bob");
        has(out, "[Bob] FORM UniversalShop\n[Bob]   input: Enter a product name, category or ID (type * for all): ()",
                "[Bob]   [0] Dirt | Blocks\n[Bob]   [1] Categories", "input: Enter the quantity for Dirt:", "Buy 3 x Dirt",
                "Enter a whole number from 1 to 2304.", "input: Enter a product name, ID or category; - clears the search.",
                "  0: DIRT x1 \"Dirt\"");
        silent(out, "form Bob input cancel", "as Bob /shop admin editor");
        assertFalse(out.contains("Reply in chat"), out);
    }

    @Test void staleOrOutOfRangeAnswersDoNothingAndDisabledGivesChestMenus() throws Exception {
        Standin server = new Standin();
        // Answers to a form that a reload or a language change replaced, and the out-of-range
        // index 99, must print nothing.
        String out = server.run("join Bob bedrock", "as Bob /shop", "shop admin reload", "form Bob 0",
                "as Bob /shop", "as Bob /shop language fr", "form Bob 0", "as Bob /shop language en",
                "as Bob /shop buy stone", "form Bob 99", "form Bob 0", "as Bob /shop buy stone", "form Bob close", "inv Bob", "wait 1");
        silent(out, "form Bob 0", "as Bob /shop");
        silent(out, "form Bob 0", "as Bob /shop language en");
        silent(out, "form Bob 99", "form Bob 0");
        has(out, "No open form for Bob.", "> form Bob close\n> inv Bob\n* Bob inventory, held slot 0:\n> wait 1");
        // With bedrock disabled, the same player gets the chest shop and the chat quantity prompt,
        // and no FORM block is printed.
        server.edit("config.yml", "bedrock:\n  enabled: true", "bedrock:\n  enabled: false");
        out = server.run("join Bob bedrock", "as Bob /shop", "view Bob", "as Bob /shop buy stone", "wait 1", "click Bob 23");
        has(out, "* Bob views \"&8UniversalShop &6| &81\"", "Reply in chat");
        assertFalse(out.contains("FORM"), out);
    }

    /** #11 item 4: the plug-in's own Bedrock phases; the client waits out the 350 ms trade cooldown (wait 30 survives the tick catch-up). */
    @Test void inServerBedrockPhases() throws Exception {
        String b = "form .ShopBedrock ";
        // Each of the five in-server phases must report BEDROCK PASS and none TEST FAIL. The form
        // lines answer the forms those phases open for .ShopBedrock.
        String out = new Standin().run(List.of("-Duniversalshop.test=true"), "join .ShopBedrock bedrock", "shop test bedrock start",
                b + 0, b + 2, b + 0, b + 0, "shop test bedrock bought", "wait 30", b + 0, "shop test bedrock sold",
                "shop test bedrock finish", b + 6, "shop test bedrock panel");
        for (String phase : new String[]{"start", "bought", "sold", "finish", "panel"}) has(out, "BEDROCK PASS phase=" + phase);
        assertFalse(out.contains("TEST FAIL"), out);
    }

    @Test void protocolPhase() throws Exception {
        Standin server = new Standin();
        // The protocol phase writes protocol.json, which must hold clientbound and serverbound
        // maps for each of login, configuration and game.
        has(server.run(List.of("-Duniversalshop.test=true"), "shop test protocol"), "PROTOCOL READY");
        String json = Files.readString(server.data("protocol.json"));
        for (String state : new String[]{"login", "configuration", "game"}) has(json, "\"" + state + "_clientbound\":{\"", "\"" + state + "_serverbound\":{\"");
    }
}
