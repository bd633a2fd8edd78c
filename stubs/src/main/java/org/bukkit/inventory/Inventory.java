// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory (called members only).
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
}
