// Stand-in for the Bukkit API type org.bukkit.event.Listener (marker).
package org.bukkit.event;

public interface Listener {}
