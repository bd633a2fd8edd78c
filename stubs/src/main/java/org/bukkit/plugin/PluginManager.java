// Stand-in for the Bukkit API type org.bukkit.plugin.PluginManager (called members only).
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    void callEvent(Event event);
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void disablePlugin(Plugin plugin);
    Plugin getPlugin(String name);
}
