package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The stand-in's console lines that the player jobs rest on, each through the plug-in. */
class StandinConsoleTest {
    @Test void menuOpensAndAClickActsOnTheNextTick() throws Exception {
        String out = new Standin().run("join Alex", "as Alex /shop", "view Alex", "click Alex 0", "wait 1", "view Alex");
        assertTrue(out.contains("(54 slots)\n  0: STONE x1 \"&fStone\""), out);
        assertTrue(out.contains("* Alex views \"UniversalShop | Confirm\" (36 slots)"), out);
    }

    @Test void chatAnswersThePromptPrivately() throws Exception {
        String out = new Standin().run("join Alex", "join Bob", "as Alex /shop", "click Alex 48", "wait 1", "chat Alex dirt", "wait 1", "view Alex", "chat Bob hello");
        assertTrue(out.contains("(54 slots)\n  0: DIRT x1"), out);
        assertFalse(out.contains(": dirt"), out);
        assertTrue(out.contains("[Alex] Bob: hello") && out.contains("[Bob] Bob: hello"), out);
    }

    @Test void itemsGameModeAndOpSurviveARejoin() throws Exception {
        Standin server = new Standin();
        String out = server.run("join Alex", "give Alex diamond 70", "hold Alex 1", "gamemode Alex creative", "op Alex", "quit Alex", "join Alex", "inv Alex", "as Alex /shop buy stone", "tab Alex shop adm");
        assertTrue(out.contains("held slot 1:\n  0: DIAMOND x64\n  1: DIAMOND x6"), out);
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&cSwitch out of Creative mode before trading."), out);
        assertTrue(out.contains("* tab: admin"), out);
    }

    @Test void permissionsAndSigns() throws Exception {
        String out = new Standin().run("join Bob", "perm Bob universalshop.use false", "as Bob /shop", "sign Bob 1 2 3 [ushop]|stone",
                "perm Bob universalshop.use unset", "perm Bob universalshop.admin.catalog true", "sign Bob 1 2 3 [ushop]|stone", "use Bob 1 2 3", "wait 1", "view Bob");
        assertTrue(out.contains("[Bob] &6UniversalShop &8> &r&cYou do not have permission to use the shop."), out);
        assertTrue(out.contains("Only administrators can create shop signs.\n* sign at 1 2 3 cancelled"), out);
        assertTrue(out.contains("* sign at 1 2 3: &6[UShop] | stone | Right-click to shop"), out);
        assertTrue(out.contains("  13: STONE x1 \"&fStone\" | &7Buy 1 | &6Total: $2.00"), out);
    }
}
