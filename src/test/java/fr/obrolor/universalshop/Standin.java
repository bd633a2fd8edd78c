package fr.obrolor.universalshop;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server (stubs/) in its own JVM with the packaged plug-in, the way the README starts it. */
final class Standin {
    final Path dir;

    Standin() throws IOException {
        dir = Files.createTempDirectory("ushop-run");
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of("target/UniversalShop.jar"), dir.resolve("plugins/UniversalShop.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Fails unless the output holds every part. */
    static void has(String out, String... parts) { for (String part : parts) if (!out.contains(part)) throw new AssertionError(part + "\nmissing in:\n" + out); }

    // No trade cooldown: lines run a tick (50 ms) apart, and several trades follow each other.
    static final String[] QUICK = {"cooldown-milliseconds: 350", "cooldown-milliseconds: 0"};

    Path data(String name) { return dir.resolve("plugins/UniversalShop/" + name); }

    /** Replaces text in a data file written by an earlier run, before the next start. */
    void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(data(name));
        if (!text.contains(from)) throw new AssertionError(name + " lacks " + from + ":\n" + text);
        Files.writeString(data(name), text.replace(from, to));
    }

    /** Puts the jar's config.yml, with the replacements (pairs), in place before the first start. */
    Standin config(String... pairs) throws IOException {
        String text = Files.readString(Path.of("src/main/resources/config.yml"));
        for (int i = 0; i < pairs.length; i += 2) { if (!text.contains(pairs[i])) throw new AssertionError("config.yml lacks " + pairs[i]); text = text.replace(pairs[i], pairs[i + 1]); }
        Files.createDirectories(data("")); Files.writeString(data("config.yml"), text);
        return this;
    }

    /**
     * Types the console lines (end of input stops the server) and returns everything it printed. A line
     * "@file|from|to" edits that data file while the server runs, once every line before it has run.
     */
    String run(String... lines) throws Exception { return run(List.of(), lines); }

    String run(List<String> properties, String... lines) throws Exception {
        String server = Path.of(org.bukkit.Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(properties); command.addAll(Arrays.asList("-jar", server));
        Path log = dir.resolve("console.log");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        OutputStream in = process.getOutputStream(); int typed = 0;
        for (String line : lines) {
            in.write(((line.startsWith("@") ? "wait 1" : line) + "\n").getBytes(StandardCharsets.UTF_8)); in.flush(); typed++;
            if (!line.startsWith("@")) continue;
            // The server echoes each line as it runs it, so the echo of the wait means the lines before it ran.
            while (process.isAlive() && Files.readString(log).split("\n> ", -1).length - 1 < typed) Thread.sleep(20);
            String[] edit = line.substring(1).split("\\|"); edit(edit[0], edit[1], edit[2]);
        }
        in.close();
        boolean stopped = process.waitFor(120, TimeUnit.SECONDS);
        if (!stopped) process.destroyForcibly().waitFor();
        String out = Files.readString(log);
        if (!stopped) throw new AssertionError("The server did not stop:\n" + out);
        return out;
    }
}
