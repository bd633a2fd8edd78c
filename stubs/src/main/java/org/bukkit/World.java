// Stand-in for the Bukkit API type org.bukkit.World (called members only).
package org.bukkit;

public interface World {
    String getName();
}
