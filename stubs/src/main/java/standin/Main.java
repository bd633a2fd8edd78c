// Entry point of the Bukkit server stand-in: loads <run>/plugins/*.jar, then runs the console until stop or end of input.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;

public final class Main {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        StandinServer.mainThread = Thread.currentThread();
        Players.init(); Forms.init(); VaultEconomy.start(StandinServer.dir);
        Plugins.load(new File(StandinServer.dir, "plugins"));
        Plugins.enableAll();
        StandinServer.LOG.info("Done: run folder " + StandinServer.dir);
        Console.loop();
        Plugins.disableAll();
        Players.saveAll(); VaultEconomy.stop();
        Console.print("Server stopped.");
        System.exit(0);
    }
}
