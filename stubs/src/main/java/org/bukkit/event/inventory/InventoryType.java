// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryType (only its nested SlotType is used).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST;
    public enum SlotType { CONTAINER }
}
