// Stand-in for the Bukkit API type org.bukkit.inventory.PlayerInventory (called members only).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
