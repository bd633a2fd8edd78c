// Stand-in for the Bukkit API type org.bukkit.entity.Player (called members only).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();
    void saveData();
    void updateInventory();
}
