/*
 * Checks per-player and server languages. /shop language stores each player's choice in
 * player-languages.yml, which survives a restart, and players who chose auto get the server
 * language. Reload rereads an edited pack, and keys missing from it come from the bundled French
 * pack. Texts.replace and Texts.language are called directly to check their substitution and
 * language-code rules.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** /shop language and the French pack, seen by a French player beside an English one. */
class LanguageTest {
    /**
     * FR and EN are the message prefixes of Alex and Bob, not of a language: after Alex switches
     * to en, his English lines still start with FR.
     */
    static final String FR = "[Alex] &6UniversalShop &8> &r", EN = "[Bob] &6UniversalShop &8> &r";

    @Test void frenchPlayerBesideEnglishOneAndAfterRestart() throws Exception {
        Standin server = new Standin();
        // click 23 on the confirmation opens the chat quantity prompt, and abc answers it with the
        // French 1 to 2304 range error.
        String out = server.run("join Alex", "join Bob", "as Alex /shop language fr", "as Alex /shop", "view Alex", "as Bob /shop", "view Bob",
            "as Alex /shop buy stone", "view Alex", "click Alex 23", "wait 2", "chat Alex abc", "as Alex /shop buy no.pe", "as Bob /shop buy no.pe",
            "as Alex /shop pay Bob 5", "as Alex /shop language", "as Alex /shop help");
        assertTrue(out.contains(FR + "&aLangue : fr"), out);
        assertTrue(out.contains("Alex views \"&8Boutique &6| &81\"") && out.contains("&aAchat : $2.00 &7Clic gauche") && out.contains("52: REDSTONE x1 \"&cFermer\""), out);
        assertTrue(out.contains("Bob views \"&8UniversalShop &6| &81\"") && out.contains("&aBuy: $2.00 &7Left click") && out.contains("52: REDSTONE x1 \"&cClose\""), out);
        assertTrue(out.contains("Alex views \"UniversalShop | Confirmation\"") && out.contains("11: EMERALD x1 \"&aConfirmer\""), out);
        assertTrue(out.contains(FR + "&eEntrez la quantité pour Stone :") && out.contains(FR + "&7Répondez dans le chat"), out);
        assertTrue(out.contains(FR + "&cEntrez un nombre entier de 1 à 2304."), out);
        // Phrase rules: the value taken by {id} (regex characters kept literal), the colour prefix kept,
        // several values with a '$' copied as they are, {syntax} at the end, unmatched text left English.
        assertTrue(out.contains(FR + "&cProduit inconnu : no.pe") && out.contains(EN + "&cUnknown product: no.pe"), out);
        assertTrue(out.contains(FR + "&aEnvoyé $5.00 à Bob") && out.contains(EN + "&aReceived $5.00 from Alex"), out);
        assertTrue(out.contains(FR + "&cUtilisation : /shop language <en|fr|auto>"), out);
        assertTrue(out.contains(FR + "&e/shop - parcourir la boutique") && out.contains(FR + "&e/shop deals\n"), out);
        assertTrue(Files.readString(server.data("player-languages.yml")).contains("36532b5e-c442-3dbb-a24c-c7e55d0f979a: fr"));
        out = server.run("join Alex", "as Alex /shop balance", "as Alex /shop language en", "as Alex /shop balance");
        // Alex's fr choice survives the restart, and 100 - 5 paid to Bob leaves $95.00.
        assertTrue(out.contains(FR + "&aSolde : $95.00") && out.contains(FR + "&aLanguage: en") && out.contains(FR + "&aBalance: $95.00"), out);
    }

    @Test void serverLanguageAutoAndRefusals() throws Exception {
        Standin server = new Standin();
        String out = server.run("join Bob", "perm Bob universalshop.language false", "as Bob /shop language fr");
        assertTrue(out.contains(EN + "&cLanguage permission required."), out);
        server.edit("config.yml", "language: en", "language: fr");
        out = server.run("join Alex", "join Bob", "as Bob /shop balance", "as Alex /shop language en", "as Alex /shop balance",
            "as Alex /shop language auto", "as Alex /shop balance");
        assertTrue(out.contains(EN + "&aSolde : $100.00") && out.contains(FR + "&aLanguage: en") && out.contains(FR + "&aBalance: $100.00"), out);
        // The French balance must come after the French confirmation of auto, so auto picks up the
        // server's fr.
        assertTrue(out.contains(FR + "&aLangue : fr") && out.indexOf(FR + "&aSolde : $100.00") > out.indexOf(FR + "&aLangue : fr"), out);
        server.edit("config.yml", "player-language: true", "player-language: false");
        out = server.run("join Alex", "as Alex /shop language en");
        assertTrue(out.contains(FR + "&cLe choix de la langue par joueur est désactivé."), out);
    }

    // An edited pack is read again by reload, and a key the file lacks comes from the bundled French pack.
    @Test void reloadReadsEditedPackBundledFrenchFillsGaps() throws Exception {
        Standin server = new Standin();
        String out = server.run("join Alex", "op Alex", "as Alex /shop language fr", "@languages/fr.yml|Solde : {balance}|Argent : {balance}",
                "@languages/fr.yml|  confirm-title:|  unused-confirm-title:", "as Alex /shop admin reload", "as Alex /shop balance", "as Alex /shop buy stone", "view Alex");
        assertTrue(out.contains(FR + "&aArgent : $100.00") && out.contains("Alex views \"UniversalShop | Confirmation\""), out);
    }

    @Test void replacementAndLanguageRules() {
        // Pairs apply in order, so a later pair replaces text an earlier one inserted, and every occurrence.
        assertEquals("x x x", Texts.replace("{a} {b} {b}", "a", "{b}", "b", "x"));
        // $1 is inserted as written, not read as a group reference. An odd number of key and value
        // arguments is refused.
        assertEquals("{a} $1", Texts.replace("{a} {b}", "b", "$1"));
        assertThrows(IllegalArgumentException.class, () -> Texts.replace("{a}", "a"));
        // Only the language part counts, in any letter case, before _ or -. An empty code or an
        // unsupported code is refused.
        assertEquals("fr", Texts.language("fr_CA"));
        assertEquals("en", Texts.language("EN-us"));
        assertThrows(IllegalArgumentException.class, () -> Texts.language(""));
        assertThrows(IllegalArgumentException.class, () -> Texts.language("de"));
    }
}
