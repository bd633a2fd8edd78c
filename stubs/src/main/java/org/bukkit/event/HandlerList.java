// Stand-in for the Bukkit API type org.bukkit.event.HandlerList (called members only).
package org.bukkit.event;

import java.util.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    // Every list ever made, so unregisterAll also reaches the plug-in events' own static lists.
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { synchronized (ALL) { ALL.add(this); } }

    public synchronized void register(RegisteredListener listener) {
        int i = handlers.size(); // after every handler of the same or an earlier priority
        while (i > 0 && handlers.get(i - 1).getPriority().compareTo(listener.getPriority()) > 0) i--;
        handlers.add(i, listener); baked = handlers.toArray(new RegisteredListener[0]);
    }
    public synchronized void unregister(Listener listener) { handlers.removeIf(r -> r.getListener() == listener); baked = handlers.toArray(new RegisteredListener[0]); }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(r -> r.getPlugin() == plugin); baked = handlers.toArray(new RegisteredListener[0]); }
    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll(Listener listener) { for (HandlerList h : lists()) h.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : lists()) h.unregister(plugin); }
    private static List<HandlerList> lists() { synchronized (ALL) { return new ArrayList<>(ALL); } }
}
