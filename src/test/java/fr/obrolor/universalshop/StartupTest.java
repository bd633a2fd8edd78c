package fr.obrolor.universalshop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class StartupTest {
    @Test void startsAnswersHelpAndCheckpointsAtStop() throws Exception {
        Standin server = new Standin();
        String out = server.run("shop help", "shop admin diagnose", "stop");
        Matcher loaded = Pattern.compile("Loaded (\\d+) products\\. Economy: INTERNAL").matcher(out);
        assertTrue(loaded.find(), out);
        // A matched summary line is not enough: fewer than 21 loaded products also fails.
        assertTrue(Integer.parseInt(loaded.group(1)) >= 21);
        assertTrue(out.contains("[CONSOLE] &6UniversalShop &8> &r&e/shop buy <id> [amount]"), out);
        assertTrue(out.contains("&7No pending transaction."), out);
        // The output must end with the server's stop line, so nothing may be printed after
        // shutdown.
        assertTrue(out.contains("Disabling UniversalShop") && out.endsWith("Server stopped.\n"), out);
        // The checkpoint written at shutdown carries its checksum footer.
        assertTrue(Files.readString(server.data("state.yml")).contains("sha256"), Files.readString(server.data("state.yml")));
    }
}
