package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** economy: VAULT with the stand-in's Vault provider (-Dstandin.vault=true). */
class VaultTest {
    /**
     * JVM properties that run(List, ...) puts before -jar; without them, as noProviderNoStart
     * shows, the start is refused.
     */
    static final List<String> VAULT = List.of("-Dstandin.vault=true");
    /**
     * Follows the bracketed player name in console lines, so a check like "[Bob]" + SHOP + message
     * proves which player received it.
     */
    static final String SHOP = " &6UniversalShop &8> &r";
    // Alex lists 2 diamonds for $3.00 and Bob buys them through the market menus.
    static final String[] SALE = {"join Alex", "join Bob", "eco Bob 10", "give Alex DIAMOND 5", "as Alex /shop market list 2 3",
            "as Bob /shop market", "click Bob 0", "wait 1", "click Bob 11", "wait 1"};

    // The mode is saved on the first start, so config.yml must say VAULT before it.
    private static Standin vault() throws Exception { return new Standin().config("economy: INTERNAL", "economy: VAULT", Standin.QUICK[0], Standin.QUICK[1]); }
    /**
     * Copies first and appends more, leaving SALE untouched for other tests: the 10 SALE lines
     * plus 5 give a 15-line script.
     */
    private static String[] with(String[] first, String... more) {
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * Order matters: the sale leaves Alex an unclaimed credit, so a provider named Other is
     * refused; after Alex claims under the first provider, Other is accepted and saved in
     * state.yml; switching config.yml back to INTERNAL is then refused because the ledger says
     * VAULT.
     */
    @Test void startKeepsModeAndProviderWhileCreditRemains() throws Exception {
        Standin server = vault();
        String out = server.run(VAULT, SALE);
        assertTrue(out.contains("Economy: VAULT.") && out.contains("[Bob]" + SHOP + "&aMarket transaction complete."), out);
        List<String> other = List.of("-Dstandin.vault=true", "-Dstandin.vault.name=Other");
        out = server.run(other);
        assertTrue(out.contains("The Vault provider changed while seller credits remain.") && out.contains("could not safely start"), out);
        server.run(VAULT, "join Alex", "as Alex /shop market claim");
        out = server.run(other);
        assertTrue(out.contains("Economy: VAULT.") && Files.readString(server.data("state.yml")).contains("economy-provider: Other"), out);
        server.edit("config.yml", "economy: VAULT", "economy: INTERNAL");
        out = server.run(VAULT);
        assertTrue(out.contains("Economy mode differs from the saved ledger.") && out.contains("could not safely start"), out);
    }

    @Test void buyAndSellChargeAndPayTheProvider() throws Exception {
        Standin server = vault();
        String out = server.run(VAULT, "join Alex", "eco Alex 10", "as Alex /shop buy stone 2", "click Alex 11", "wait 1", "as Alex /shop balance",
                "as Alex /shop sell stone 1", "click Alex 11", "wait 1", "as Alex /shop balance", "inv Alex");
        assertTrue(out.contains("[Alex]" + SHOP + "&aBalance: $6.00") && out.contains("[Alex]" + SHOP + "&aBalance: $6.50") && out.contains("0: STONE x1"), out);
        assertTrue(Files.readString(server.dir.resolve("vault.yml")).contains(": 650"));
    }

    /**
     * Bob's $10.00 drops to $7.00 while Alex stays at $0.00 until the claim, which pays $2.94,
     * $0.06 under the $3.00 price.
     */
    @Test void marketProceedsWaitAsCreditUntilClaimed() throws Exception {
        Standin server = vault();
        String out = server.run(VAULT, with(SALE, "inv Bob", "as Bob /shop balance", "as Alex /shop balance", "as Alex /shop market claim", "as Alex /shop balance"));
        assertTrue(out.contains("0: DIAMOND x2") && out.contains("[Bob]" + SHOP + "&aBalance: $7.00") && out.contains("[Alex]" + SHOP + "&aBalance: $0.00")
                && out.contains("Collected marketplace credit: $2.94") && out.contains("[Alex]" + SHOP + "&aBalance: $2.94"), out);
        // With allow-vault false, the next start refuses new listings in this economy.
        server.edit("config.yml", "allow-vault: true", "allow-vault: false");
        out = server.run(VAULT, "join Alex", "as Alex /shop market list 1 3");
        assertTrue(out.contains("[Alex]" + SHOP + "&cThe player market is disabled for this economy."), out);
    }

    @Test void payAndAdminBalanceReferToTheProvider() throws Exception {
        String out = vault().run(VAULT, "join Alex", "join Bob", "op Alex", "as Alex /shop pay Bob 1", "as Alex /shop admin balance Bob 5");
        assertTrue(out.contains("Use your economy provider's payment command in Vault mode.") && out.contains("Use the Vault provider's balance management commands."), out);
    }

    /**
     * With the provider declining, neither items nor money move, state.yml gains no stone or
     * limits entry, and no pending.yml is left.
     */
    @Test void declinedWithdrawalChangesNothing() throws Exception {
        Standin server = vault();
        String out = server.run(List.of("-Dstandin.vault=true", "-Dstandin.vault.decline=true"),
                "join Alex", "eco Alex 10", "as Alex /shop buy stone 2", "click Alex 11", "wait 1", "inv Alex", "as Alex /shop balance");
        assertTrue(out.contains("&cThe economy provider declined this transaction.") && !out.contains(": STONE") && out.contains("&aBalance: $10.00"), out);
        String state = Files.readString(server.data("state.yml"));
        assertTrue(!state.contains("stone") && !state.contains("limits") && !Files.exists(server.data("pending.yml")), state);
    }

    /**
     * No properties, so no provider is registered and VAULT mode refuses to start.
     */
    @Test void noProviderNoStart() throws Exception {
        String out = vault().run();
        assertTrue(out.contains("VAULT selected but no economy provider is registered.") && out.contains("could not safely start"), out);
    }

    /**
     * The second run reuses the data folder the first one left; each prints its own check count.
     */
    @Test void inServerLiveThenRestart() throws Exception {
        List<String> test = List.of("-Dstandin.vault=true", "-Duniversalshop.test=true");
        Standin server = vault();
        String out = server.run(test, "join ShopTester", "join ShopBuyer", "shop test live");
        assertTrue(out.contains("PLAYERTEST PASS checks=28"), out);
        out = server.run(test, "join ShopTester", "join ShopBuyer", "shop test restart");
        assertTrue(out.contains("RESTART PASS checks=7"), out);
    }
}
