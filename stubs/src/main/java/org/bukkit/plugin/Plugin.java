// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin (called members only).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
