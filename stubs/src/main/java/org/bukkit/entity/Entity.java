// Stand-in for the Bukkit API type org.bukkit.entity.Entity (called members only).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
}
