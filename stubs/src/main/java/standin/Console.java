// Stand-in for the Bukkit server's console: stdin lines, one per tick, on the main thread's 20 ticks/second loop.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

public final class Console {
    private static final Map<String, Consumer<String[]>> handlers = new ConcurrentHashMap<>();
    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private static final String END = new String("end of input"); // compared by identity
    private static volatile boolean running = true;
    private Console() {}

    public static void register(String word, Consumer<String[]> handler) { handlers.put(word.toLowerCase(Locale.ROOT), handler); }
    public static void print(String line) { synchronized (System.out) { System.out.println(line); System.out.flush(); } }
    static String trace(Throwable t) { StringWriter w = new StringWriter(); t.printStackTrace(new PrintWriter(w)); return w.toString().stripTrailing(); }

    static void loop() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) { for (String l; (l = in.readLine()) != null; ) lines.add(l); }
            catch (IOException e) { print("Console input failed: " + e); }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true); reader.start();
        long next = System.nanoTime(); int waiting = 0;
        while (running) {
            StandinServer.SCHEDULER.tick();
            if (waiting > 0) waiting--; else waiting = runLine();
            // A slow tick delays the next ones instead of running lost ticks back to back, so `wait N` always lasts N x 50 ms.
            next = Math.max(next, System.nanoTime()) + 50_000_000L; long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        }
    }

    // Runs the next real line (blank and # lines are skipped for free); returns the ticks to wait before the next one.
    private static int runLine() {
        for (String line; (line = lines.poll()) != null; ) {
            if (line == END) { running = false; return 0; }
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) continue;
            print("> " + text);
            String[] words = text.split("\\s+"); String first = words[0].toLowerCase(Locale.ROOT);
            Consumer<String[]> handler = handlers.get(first);
            try {
                if (first.equals("stop")) running = false;
                else if (first.equals("wait")) return Math.max(0, Integer.parseInt(words[1]));
                else if (handler != null) handler.accept(Arrays.copyOfRange(words, 1, words.length));
                else StandinServer.dispatch(StandinServer.CONSOLE, text.startsWith("/") ? text.substring(1) : text);
            } catch (Throwable e) { print(trace(e)); }
            return 0;
        }
        return 0;
    }
}
