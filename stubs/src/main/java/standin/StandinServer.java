// Stand-in for the Bukkit server (implements org.bukkit.Server): shared state, services and command dispatch.
package standin;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds all command, service, scheduler and plug-in state in static fields, so every instance
 * shares one server.
 */
public final class StandinServer implements Server {
    public static final StandinServer INSTANCE = new StandinServer();
    public static final File dir = new File(System.getProperty("standin.dir", ".")).getAbsoluteFile().toPath().normalize().toFile();
    public static final ConsoleSender CONSOLE = new ConsoleSender();
    public static volatile Thread mainThread;
    static final Logger LOG = logger("Server");
    static final Plugins PLUGINS = new Plugins();
    static final Scheduler SCHEDULER = new Scheduler();
    static final Services SERVICES = new Services();
    private static final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private static final Map<String, BiFunction<CommandSender, String[], Boolean>> builtins = new ConcurrentHashMap<>();

    @Override public PluginManager getPluginManager() { return PLUGINS; }
    @Override public BukkitScheduler getScheduler() { return SCHEDULER; }
    @Override public ServicesManager getServicesManager() { return SERVICES; }

    public static void builtin(String name, BiFunction<CommandSender, String[], Boolean> command) { builtins.put(name.toLowerCase(Locale.ROOT), command); }
    // The first plug-in keeps a plain label; "<plugin>:<label>" always reaches its own plug-in.
    static void register(String plugin, PluginCommand command) {
        List<String> labels = new ArrayList<>(command.getAliases()); labels.add(0, command.getName());
        // Unlike Bukkit's SimpleCommandMap, where a later command's own name takes a plain label
        // from an earlier alias and a losing alias leaves the alias list, here the first label
        // always keeps it.
        for (String l : labels) { l = l.toLowerCase(Locale.ROOT); commands.putIfAbsent(l, command); commands.put(plugin.toLowerCase(Locale.ROOT) + ":" + l, command); }
    }
    public static PluginCommand command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    // Like a server's command map: true whenever a plug-in command ran, whatever it answered.
    public static boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT); String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = command(label);
        if (command != null) { command.execute(sender, label, args); return true; }
        BiFunction<CommandSender, String[], Boolean> builtin = builtins.get(label.startsWith("minecraft:") ? label.substring(10) : label);
        if (builtin != null) return builtin.apply(sender, args);
        sender.sendMessage("Unknown command."); return false;
    }

    // Log records print as "[LEVEL] [Name] message" and the stack trace on the following lines.
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger(); logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String text = "[" + r.getLevel().getName() + "] [" + name + "] " + new SimpleFormatter().formatMessage(r);
                Console.print(text.replace('§', '&') + (r.getThrown() == null ? "" : "\n" + Console.trace(r.getThrown())));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    static final class Services implements ServicesManager {
        private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();
        /**
         * Bukkit's services manager calls a ServiceRegisterEvent on registration and a
         * ServiceUnregisterEvent on removal; this stub calls neither here nor in unregister.
         */
        @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        }
        // Highest priority wins; among equals, the first registered.
        @SuppressWarnings("unchecked") @Override public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            RegisteredServiceProvider<?> best = null;
            for (RegisteredServiceProvider<?> r : providers) if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
            return (RegisteredServiceProvider<T>) best;
        }
        synchronized void unregister(Plugin plugin) { providers.removeIf(r -> r.getPlugin() == plugin); }
    }
}
