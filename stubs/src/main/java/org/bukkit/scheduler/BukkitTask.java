// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask (the project only receives it).
package org.bukkit.scheduler;

public interface BukkitTask {}
