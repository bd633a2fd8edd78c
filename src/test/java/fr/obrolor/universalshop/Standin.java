package fr.obrolor.universalshop;

import java.io.IOException;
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

    Path data(String name) { return dir.resolve("plugins/UniversalShop/" + name); }

    /** Replaces text in a data file written by an earlier run, before the next start. */
    void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(data(name));
        if (!text.contains(from)) throw new AssertionError(name + " lacks " + from + ":\n" + text);
        Files.writeString(data(name), text.replace(from, to));
    }

    /** Types the console lines (end of input stops the server) and returns everything it printed. */
    String run(String... lines) throws Exception { return run(List.of(), lines); }

    String run(List<String> properties, String... lines) throws Exception {
        String server = Path.of(org.bukkit.Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(properties); command.addAll(Arrays.asList("-jar", server));
        Path log = dir.resolve("console.log");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        boolean stopped = process.waitFor(120, TimeUnit.SECONDS);
        if (!stopped) process.destroyForcibly().waitFor();
        String out = Files.readString(log);
        if (!stopped) throw new AssertionError("The server did not stop:\n" + out);
        return out;
    }
}
