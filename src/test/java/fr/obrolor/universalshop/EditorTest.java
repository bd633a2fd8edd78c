/*
 * Drives the catalog editor as an operator. OPEN joins Alex, makes him an operator and opens the
 * editor, lines puts each test's clicks and chat answers after it, and view cuts one printed chest
 * view out of the output for checking. The tests cover paging and search, editing every field,
 * review and publish or discard, creating a product from the held item, duplicate and two-step
 * delete, refusal of a stale draft, and the per-field rules of CatalogEditor.parseField.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The catalog editor (/shop admin editor) driven by an operator clicking and typing on the stand-in. */
class EditorTest {
    static final String[] OPEN = {"join Alex", "op Alex", "as Alex /shop admin editor"};

    private static String[] lines(String... more) {
        // Every test starts with the three OPEN lines, so its own lines run with the editor
        // already open.
        List<String> all = new ArrayList<>(List.of(OPEN)); all.addAll(List.of(more)); return all.toArray(new String[0]);
    }
    /** The n-th `view` block of the output (title line and its slot lines). */
    private static String view(String out, int n) {
        // parts[0] is whatever came before the first view, so view n is parts[n + 1]. The assert
        // fails with the whole output when fewer views were printed.
        String[] parts = out.split("\\* Alex views ");
        assertTrue(parts.length > n + 1, out);
        // Slot lines are indented, so a newline not followed by a space ends the block. The title
        // and its "  0: ..." lines are kept, and the next console line is cut off.
        return parts[n + 1].split("\n(?! )")[0];
    }

    @Test void listPagesSearchesDiagnosesAndReturnsToDashboard() throws Exception {
        Standin server = new Standin();
        Files.createDirectories(server.data(""));
        // Ten content slots make editor pages of 10 products. Three clicks on slot 53 reach page
        // 4, which ends at slot 4, and slot 45 steps back to page 3.
        Files.writeString(server.data("menus.yml"), "editor-list:\n  content-slots: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9]\n");
        String out = server.run(lines("click Alex 53", "click Alex 53", "click Alex 53", "view Alex", "click Alex 45", "view Alex",
                "click Alex 46", "chat Alex ingot", "view Alex", "click Alex 50", "click Alex 52", "view Alex"));
        String last = view(out, 0), previous = view(out, 1), found = view(out, 2);
        assertTrue(last.startsWith("\"&8Catalog editor | 4\"") && last.contains("0: IRON_PICKAXE") && last.contains("4: EXPERIENCE_BOTTLE") && !last.contains("\n  5:"), last);
        assertTrue(previous.startsWith("\"&8Catalog editor | 3\"") && previous.contains("0: APPLE") && previous.contains("9: BOW"), previous);
        assertTrue(found.contains("0: IRON_INGOT") && found.contains("1: GOLD_INGOT") && !found.contains("\n  2:"), found);
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&7No pending transaction."), out);
        assertTrue(view(out, 3).startsWith("\"UniversalShop | Management\""), out);
    }

    @Test void editsEveryFieldOfAProduct() throws Exception {
        Standin server = new Standin();
        // A click followed by a chat line sets that field. CONFIRM COMMANDS and CONFIRM ITEM are
        // the extra confirmations that commands and the held item need. The product being edited
        // is diamond, as the later list row shows.
        String out = server.run(lines("give Alex emerald 3", "hold Alex 0", "click Alex 13",
                "click Alex 10", "chat Alex &bBlue Gem", "click Alex 11", "chat Alex Gems", "click Alex 12", "chat Alex 120",
                "click Alex 13", "chat Alex 30.5", "click Alex 14", "chat Alex 50", "click Alex 15", "chat Alex 12",
                "click Alex 16", "chat Alex 5", "click Alex 19", "chat Alex 6", "click Alex 20", "chat Alex shop.gem",
                "click Alex 21", "chat Alex world, world_nether, world", "click Alex 23", "chat Alex 0.01", "click Alex 24", "chat Alex 0.5",
                "click Alex 25", "chat Alex 2", "click Alex 28", "chat Alex 6", "click Alex 22", "click Alex 30", "view Alex",
                "click Alex 31", "chat Alex /say {player}|| give {player} diamond 1", "chat Alex CONFIRM COMMANDS",
                "click Alex 32", "chat Alex CONFIRM ITEM", "click Alex 29", "view Alex", "click Alex 33", "view Alex",
                "click Alex 22", "click Alex 35", "chat Alex 7", "inv Alex"));
        assertTrue(view(out, 0).contains("Only during deals\" | &fCurrent: true") && view(out, 0).contains("Eligible for deals\" | &fCurrent: true"), view(out, 0));
        String edited = view(out, 1);
        // Values come back normalised: 120 as 120.00, the repeated world dropped, the leading /
        // and the || split removed from the commands, and 2 as 2.0.
        for (String shown : List.of("4: EMERALD x1", "Current: &bBlue Gem", "Current: Gems", "Current: 120.00", "Sell price\" | &fCurrent: -1",
                "Current: 50", "Current: 12", "Current: 5", "Current: 6", "Current: shop.gem", "Current: [world, world_nether]",
                "Dynamic pricing\" | &fCurrent: false", "Current: 0.01", "Current: 0.5", "Current: 2.0", "Current: [say {player}, give {player} diamond 1]",
                "Only during deals\" | &fCurrent: false", "Eligible for deals\" | &fCurrent: false"))
            assertTrue(edited.contains(shown), shown + " in " + edited);
        assertTrue(view(out, 2).contains("13: EMERALD x1 \"&bBlue Gem\" | &8Gems / diamond | &7Buy: $120.00 / Sell: disabled"), view(out, 2));
        // The held emerald is copied into the product, not taken: the inventory still holds 3. The
        // stock typed as 7 lands in state.yml under diamond.
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&aStock updated.") && out.contains("0: EMERALD x3"), out);
        assertTrue(Files.readString(server.data("state.yml")).contains("  diamond:\n    stock: 7\n"), Files.readString(server.data("state.yml")));
    }

    @Test void reviewPublishesAndLeavingDiscards() throws Exception {
        Standin server = new Standin();
        // Stone's new buy price 3.5 is reviewed at slot 49 and published at 13, so a buy then
        // shows $3.50. Dirt's edit to 9 is left through slot 45, and 11 on the discard prompt
        // drops it, so dirt keeps $1.00.
        String out = server.run(lines("click Alex 0", "click Alex 12", "chat Alex 3.5", "click Alex 49", "view Alex", "click Alex 13",
                "as Alex /shop buy stone 1", "view Alex", "as Alex /shop admin editor", "click Alex 1", "click Alex 12", "chat Alex 9",
                "click Alex 45", "view Alex", "click Alex 11", "view Alex"));
        assertTrue(view(out, 0).contains("13: EMERALD x1 \"&aConfirm and publish\" | &fProduct: stone | &7Unsaved fields: [buy]"), view(out, 0));
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&aCatalog saved. Previous file: shops.yml.bak"), out);
        assertTrue(view(out, 1).contains("&6Total: $3.50"), view(out, 1));
        assertTrue(view(out, 2).startsWith("\"&8Discard unsaved changes?\"") && view(out, 2).contains("11: REDSTONE"), view(out, 2));
        assertTrue(view(out, 3).contains("&8dirt / Blocks | &7Buy: $1.00"), view(out, 3));
        String saved = Files.readString(server.data("shops.yml"));
        // Published prices are written as two-decimal strings ('3.50'), untouched dirt keeps buy:
        // 1.0, and the backup still has stone at 2.00.
        assertTrue(saved.contains("buy: '3.50'") && saved.contains("name: Dirt\n    category: Blocks\n    buy: 1.0\n"), saved);
        assertTrue(Files.readString(server.data("shops.yml.bak")).contains("name: Stone\n    category: Blocks\n    buy: 2.00\n"));
    }

    @Test void createsAProductFromTheHeldItem() throws Exception {
        Standin server = new Standin();
        // Slot 48 starts a new product from the held slime ball, and the next five chat lines
        // answer its prompts in turn. Nothing is saved before review and publish; after that,
        // search finds the product and shops.yml stores the full item.
        String out = server.run(lines("give Alex slime_ball 4", "hold Alex 0", "click Alex 48", "chat Alex slime", "chat Alex 2.5",
                "chat Alex 1", "chat Alex -", "chat Alex Mob drops", "view Alex", "click Alex 49", "click Alex 13", "as Alex /shop search slime", "view Alex"));
        assertTrue(view(out, 0).startsWith("\"&8Edit: slime\"") && view(out, 0).contains("4: SLIME_BALL x1")
                && view(out, 0).contains("Current: slime") && view(out, 0).contains("Current: 2.50") && view(out, 0).contains("Current: 1.00")
                && view(out, 0).contains("Current: Mob drops") && view(out, 0).contains("Unsaved fields: [new product, buy, sell, category]"), view(out, 0));
        assertTrue(view(out, 1).contains("0: SLIME_BALL x1 \"&fslime\" | &8Mob drops / slime | &aBuy: $2.50"), view(out, 1));
        assertTrue(Files.readString(server.data("shops.yml")).contains("  slime:\n    item:\n      ==: ItemStack\n      type: SLIME_BALL\n"));
    }

    @Test void duplicatesUnderANewIdAndDeletesWithTwoSteps() throws Exception {
        Standin server = new Standin();
        // Slot 34 duplicates diamond as gem2. Deleting dirt takes slot 47, then 11 on the first
        // prompt and 13 on the second.
        String out = server.run(lines("click Alex 13", "click Alex 34", "chat Alex gem2", "view Alex", "click Alex 49", "click Alex 13",
                "click Alex 1", "click Alex 47", "view Alex", "click Alex 11", "view Alex", "click Alex 13",
                "shop admin diagnose", "as Alex /shop buy dirt 1", "as Alex /shop buy gem2 1", "view Alex"));
        assertTrue(view(out, 0).startsWith("\"&8Edit: gem2\"") && view(out, 0).contains("Unsaved fields: [duplicate of diamond]"), view(out, 0));
        assertTrue(view(out, 1).startsWith("\"&8Delete product?\"") && view(out, 1).contains("11: REDSTONE x1 \"&cConfirm this change\" | &cProduct dirt will be removed"), view(out, 1));
        assertTrue(view(out, 2).startsWith("\"&8Confirm permanent deletion\"") && view(out, 2).contains("13: EMERALD"), view(out, 2));
        // Diagnose flags gem2 because it shares diamond's item. Dirt is gone from shops.yml but
        // kept in the backup.
        assertTrue(out.contains("&aProduct deleted; previous catalog saved to shops.yml.bak.") && out.contains("DUPLICATE ITEM: diamond and gem2"), out);
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&cUnknown product: dirt") && view(out, 3).contains("&fDiamond\" | &7Buy 1 | &6Total: $100.00"), out);
        String saved = Files.readString(server.data("shops.yml"));
        assertTrue(saved.contains("  gem2:\n    material: DIAMOND\n") && !saved.contains("dirt:") && Files.readString(server.data("shops.yml.bak")).contains("dirt:"), saved);
    }

    @Test void staleDraftIsRefusedAndWrongValuesKeepTheDraft() throws Exception {
        Standin server = new Standin();
        // A stock of -5 is refused and the draft is kept, so reopening the editor still shows buy
        // 4.00 unsaved. Once the console has set stone's price, the publish click is refused and
        // the file keeps buy '7'.
        String out = server.run(lines("click Alex 0", "click Alex 12", "chat Alex 4", "click Alex 14", "chat Alex -5",
                "as Alex /shop admin editor", "view Alex", "shop admin price stone 7 1", "as Alex /shop admin editor", "click Alex 49"));
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&cInvalid stock/limit value."), out);
        assertTrue(view(out, 0).startsWith("\"&8Edit: stone\"") && view(out, 0).contains("Current: 4.00") && view(out, 0).contains("Unsaved fields: [buy]"), view(out, 0));
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&cThe catalog changed while you were editing."), out);
        assertTrue(Files.readString(server.data("shops.yml")).contains("buy: '7'"));
    }

    @Test void parseFieldRules() {
        // Prices become two-decimal strings, and a third decimal throws ArithmeticException
        // instead of rounding. -1 is allowed for sell and for stock.
        assertEquals("3.50", CatalogEditor.parseField("buy", "3.5"));
        assertEquals("-1", CatalogEditor.parseField("sell", "-1"));
        assertEquals(-1L, CatalogEditor.parseField("stock", "-1"));
        assertEquals(876000L, CatalogEditor.parseField("dynamic.decay-hours", "876000"));
        assertEquals(0.0, CatalogEditor.parseField("dynamic.step", "0"));
        // " a, b,a," gives [a, b]: spaces are trimmed, and the repeat and the empty piece after
        // the last comma are dropped. An empty piece inside, as in a,,b, is refused, and "-"
        // clears a list or the permission.
        assertEquals(List.of("a", "b"), CatalogEditor.parseField("worlds", " a, b,a,"));
        assertEquals(List.of(), CatalogEditor.parseField("worlds", "-"));
        assertEquals(List.of("say hi", "give {player} diamond 1"), CatalogEditor.parseField("commands", "/say hi || give {player} diamond 1"));
        assertEquals("", CatalogEditor.parseField("permission", "-"));
        assertEquals("&bName", CatalogEditor.parseField("name", "&bName"));
        assertThrows(ArithmeticException.class, () -> CatalogEditor.parseField("buy", "1.005"));
        // Bounds at the edge: stock -1 is allowed but -2 and 1000000001 are refused, and
        // decay-hours 876000 is allowed but restock-hours 876001 is refused. dynamic.step 0 is
        // allowed, but dynamic.min 0 and a NaN step are refused. material cannot be typed at all.
        for (String[] bad : new String[][]{{"sell", "-2"}, {"buy", "abc"}, {"stock", "-2"}, {"stock", "1000000001"},
                {"restock-hours", "876001"}, {"daily-buy-limit", "-1"}, {"dynamic.min", "0"}, {"dynamic.max", "1000.5"}, {"dynamic.step", "NaN"},
                {"worlds", "a,,b"}, {"commands", "say hi||"}, {"commands", "/"}, {"permission", "a b"}, {"category", "  "},
                {"name", "x".repeat(129)}, {"material", "STONE"}, {"name", "x".repeat(4097)}})
            assertThrows(IllegalArgumentException.class, () -> CatalogEditor.parseField(bad[0], bad[1]), bad[0] + "=" + bad[1]);
    }
}
