/*
 * Runs the plug-in's /shop test phases, which report PASS lines with their check counts when the
 * universalshop.test property in TEST is set. liveThenRestart runs live, then restart on the same
 * server, and then live again on a fresh server given the earlier test- files, expecting the same
 * 122 checks.
 */
package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The plug-in's own /shop test phases, run on the stand-in as the README shows. */
class InServerTestsTest {
    static final List<String> TEST = List.of("-Duniversalshop.test=true");

    @Test void selfPhase() throws Exception {
        String out = new Standin().run(TEST, "shop test self");
        assertTrue(out.contains("SELFTEST PASS checks=10"), out);
    }

    @Test void liveThenRestart() throws Exception {
        Standin server = new Standin();
        String out = server.run(TEST, "join ShopTester", "join ShopBuyer", "shop test live", "wait 100");
        assertTrue(out.contains("PLAYERTEST PASS checks=122"), out);
        out = server.run(TEST, "join ShopTester", "join ShopBuyer", "shop test restart");
        assertTrue(out.contains("RESTART PASS checks=7"), out);
        // Test ledgers that an earlier live run left behind must not change the next run's checks.
        Standin again = new Standin(); Path from = server.data(""), to = again.data(""); Files.createDirectories(to);
        // Files.walk lists a test- folder before its contents, so the folder is copied first as an
        // empty directory and its files go in after. The root relativises to an empty path and is
        // skipped.
        try (var files = Files.walk(from)) { for (Path file : (Iterable<Path>) files.map(from::relativize).filter(f -> f.toString().startsWith("test-"))::iterator)
            Files.copy(from.resolve(file), to.resolve(file)); }
        out = again.run(TEST, "join ShopTester", "join ShopBuyer", "shop test live", "wait 100");
        assertTrue(out.contains("PLAYERTEST PASS checks=122"), out);
    }

    @Test void onlyWithThePropertyAndFromTheConsole() throws Exception {
        // Without the property, the console only gets the requires-a-player answer and no self
        // test runs.
        String out = new Standin().run("shop test self");
        assertTrue(out.contains("This command requires a player.") && !out.contains("SELFTEST"), out);
        out = new Standin().run(TEST, "join Alex", "op Alex", "as Alex /shop test self");
        assertTrue(out.contains("[Alex] &6UniversalShop &8> &r&cTests require the console."), out);
    }
}
