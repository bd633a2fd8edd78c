// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer (called members only).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
