// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity (called members only).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.*;

public interface HumanEntity extends Entity, InventoryHolder {
    String getName();
    @Override PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    @Deprecated ItemStack getItemInHand();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
