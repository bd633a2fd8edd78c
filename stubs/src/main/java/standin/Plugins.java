// Stand-in for the Bukkit server's plug-in manager (implements org.bukkit.plugin.PluginManager) and jar loader.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.jar.*;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-in jars from a folder in dependency order, creating each JavaPlugin while the static
 * loading record is set, and registering its commands and permissions. It then enables and
 * disables the plug-ins and dispatches events to the listeners they register.
 */
public final class Plugins implements PluginManager {
    // What a JavaPlugin constructor takes over from the loader, as a server's plug-in class loader provides it.
    public record Loading(String name, String version, URLClassLoader loader, File dataFolder) {}
    private static Loading loading;
    private static final Map<JavaPlugin, Loading> loaded = new LinkedHashMap<>();

    public static Loading loading() {
        if (loading == null) throw new IllegalStateException("JavaPlugin requires the stand-in's plug-in loader");
        return loading;
    }

    // plugin.yml is read with SnakeYAML directly (as a server does): "shop:" with no body must still declare a command.
    static void load(File folder) {
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        Map<String, Map<?, ?>> found = new LinkedHashMap<>(); Map<String, File> files = new HashMap<>();
        for (File jar : jars) try (JarFile file = new JarFile(jar)) {
            JarEntry entry = file.getJarEntry("plugin.yml");
            if (entry == null) throw new IllegalStateException("Jar does not contain plugin.yml");
            Map<?, ?> desc; try (Reader in = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) { desc = map(new Yaml().load(in)); }
            // A server also rejects a plugin.yml without version; here a missing version is
            // accepted and shows as "null".
            if (desc.get("name") == null || desc.get("main") == null) throw new IllegalStateException("plugin.yml needs name and main");
            found.put(desc.get("name").toString(), desc); files.put(desc.get("name").toString(), jar);
        } catch (Exception e) { StandinServer.LOG.log(Level.SEVERE, "Could not load '" + jar + "'", e); }
        // Dependencies (hard and soft) that are present load first; a cycle falls back to file order.
        List<String> order = new ArrayList<>();
        while (order.size() < found.size()) {
            String next = null;
            for (String n : found.keySet()) {
                if (order.contains(n)) continue;
                if (next == null) next = n;
                // The loadbefore key is ignored here, unlike a server, which orders plug-ins by it
                // too.
                List<String> deps = list(found.get(n).get("depend")); deps.addAll(list(found.get(n).get("softdepend")));
                if (deps.stream().allMatch(d -> !found.containsKey(d) || order.contains(d))) { next = n; break; }
            }
            order.add(next);
        }
        for (String n : order) {
            Map<?, ?> desc = found.get(n);
            try {
                for (String d : list(desc.get("depend"))) if (StandinServer.PLUGINS.getPlugin(d) == null) throw new IllegalStateException("Unknown dependency " + d);
                // As on a server, a plug-in also sees the classes of the plug-ins loaded before it (its dependencies first).
                List<URLClassLoader> earlier = loaded.values().stream().map(Loading::loader).toList();
                URLClassLoader loader = new URLClassLoader(new URL[]{files.get(n).toURI().toURL()}, Plugins.class.getClassLoader()) {
                    @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
                        try { return super.findClass(name); } catch (ClassNotFoundException e) {
                            for (URLClassLoader other : earlier) try { return other.loadClass(name); } catch (ClassNotFoundException next) {}
                            throw e;
                        }
                    }
                };
                loading = new Loading(n, String.valueOf(desc.get("version")), loader, new File(folder, n));
                JavaPlugin plugin = Class.forName(desc.get("main").toString(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                loaded.put(plugin, loading);
                for (Map.Entry<?, ?> c : map(desc.get("commands")).entrySet()) {
                    Map<?, ?> body = map(c.getValue()); Object usage = body.get("usage");
                    StandinServer.register(n, new PluginCommand(c.getKey().toString(), list(body.get("aliases")), usage == null ? "" : usage.toString(), plugin));
                }
                for (Map.Entry<?, ?> p : map(desc.get("permissions")).entrySet()) {
                    Map<?, ?> body = map(p.getValue()); Object children = body.get("children"); Map<String, Boolean> values = new LinkedHashMap<>();
                    if (children instanceof Map) for (Map.Entry<?, ?> c : ((Map<?, ?>) children).entrySet()) values.put(c.getKey().toString(), !Boolean.FALSE.equals(c.getValue()));
                    else for (String c : list(children)) values.put(c, true);
                    String def = String.valueOf(body.containsKey("default") ? body.get("default") : "op").toLowerCase(Locale.ROOT).replace(" ", "");
                    Players.declare(p.getKey().toString(), def.equals("true") || def.equals("false") ? def : def.startsWith("!") || def.startsWith("not") ? "not op" : "op", values);
                }
            } catch (Throwable e) { StandinServer.LOG.log(Level.SEVERE, "Could not load '" + files.get(n) + "'", e); }
            finally { loading = null; }
        }
    }
    private static Map<?, ?> map(Object o) { return o instanceof Map ? (Map<?, ?>) o : Map.of(); }
    private static List<String> list(Object o) {
        List<String> r = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<?>) o) r.add(String.valueOf(x)); else if (o != null) r.add(o.toString());
        return r;
    }

    static void enableAll() {
        for (Map.Entry<JavaPlugin, Loading> p : new ArrayList<>(loaded.entrySet())) {
            p.getKey().getLogger().info("Enabling " + p.getValue().name() + " v" + p.getValue().version());
            // Unlike a server, no PluginEnableEvent is fired here.
            try { p.getKey().setEnabled(true); }
            catch (Throwable e) { p.getKey().getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getValue().name(), e); StandinServer.PLUGINS.disablePlugin(p.getKey()); }
        }
    }
    static void disableAll() { List<JavaPlugin> all = new ArrayList<>(loaded.keySet()); Collections.reverse(all); for (JavaPlugin p : all) StandinServer.PLUGINS.disablePlugin(p); }

    @Override public Plugin getPlugin(String name) { for (JavaPlugin p : loaded.keySet()) if (p.getName().equals(name)) return p; return null; }

    // Like a server: onDisable runs, then the plug-in's tasks, services and listeners go.
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        // Unlike a server, no PluginDisableEvent is fired here.
        try { ((JavaPlugin) plugin).setEnabled(false); }
        catch (Throwable e) { plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e); }
        StandinServer.SCHEDULER.cancel(plugin); StandinServer.SERVICES.unregister(plugin); HandlerList.unregisterAll(plugin);
    }

    // Synchronous, by priority; a failing handler is logged and the others still run.
    @Override public void callEvent(Event event) {
        // A server throws IllegalStateException when a synchronous event is fired off the main
        // thread, or an asynchronous one from the main thread; this makes no thread check.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try { r.callEvent(event); }
            catch (Throwable e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                r.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName(), cause);
            }
        }
    }

    // Public methods (inherited too) and the class's own methods, each with one Event parameter, as a server scans them.
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        enabled(plugin);
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass()); continue;
            }
            Class<? extends Event> type = params[0].asSubclass(Event.class); m.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                if (!type.isInstance(e)) return;
                try { m.invoke(l, e); }
                catch (InvocationTargetException x) { throw new EventException(x.getCause()); }
                catch (Throwable x) { throw new EventException(x); }
            };
            handlers(type).register(new RegisteredListener(listener, executor, h.priority(), plugin, h.ignoreCancelled()));
        }
    }
    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        enabled(plugin); handlers(event).register(new RegisteredListener(listener, executor, priority, plugin, false));
    }
    private static void enabled(Plugin plugin) {
        // A server throws IllegalPluginAccessException here; this throws IllegalStateException, so
        // callers catching the former miss it.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register a listener while not enabled");
    }
    // The list comes from the static getHandlerList() of the event class or its nearest superclass declaring one.
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try { Method m = c.getDeclaredMethod("getHandlerList"); m.setAccessible(true); return (HandlerList) m.invoke(null); }
            catch (NoSuchMethodException e) { continue; }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }
}
