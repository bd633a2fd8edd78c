// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin (called members only).
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.Plugins;
import standin.StandinServer;

public abstract class JavaPlugin implements Plugin {
    private final Plugins.Loading info = Plugins.loading(); // only the stand-in's loader can create a plug-in
    private final File configFile = new File(info.dataFolder(), "config.yml");
    private final Logger logger = StandinServer.logger(info.name());
    private FileConfiguration config;
    private volatile boolean enabled;

    @Override public final String getName() { return info.name(); }
    @Override public final File getDataFolder() { return info.dataFolder(); }
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return StandinServer.INSTANCE; }
    @Override public final boolean isEnabled() { return enabled; }
    // Stand-in hook for the plug-in manager: flips the state, then runs onEnable/onDisable.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    // A name or alias of a command this plug-in declared, plain or as "<plugin>:<label>".
    public PluginCommand getCommand(String name) {
        PluginCommand command = StandinServer.command(name);
        if (command == null || command.getPlugin() != this) command = StandinServer.command(getName() + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    // The data folder's config.yml, with the jar's config.yml as its defaults.
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream in = getResource("config.yml");
        if (in != null) try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { config.setDefaults(YamlConfiguration.loadConfiguration(reader)); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not read the default config.yml", e); }
    }
    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        File out = new File(getDataFolder(), path);
        try (in) {
            out.getParentFile().mkdirs();
            if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e); }
    }
    // Only the plug-in's own jar is searched, never the server's.
    public InputStream getResource(String filename) {
        URL url = info.loader().findResource(filename);
        if (url == null) return null;
        try { URLConnection c = url.openConnection(); c.setUseCaches(false); return c.getInputStream(); } catch (IOException e) { return null; }
    }
    @Override public String toString() { return getName() + " v" + info.version(); }
}
