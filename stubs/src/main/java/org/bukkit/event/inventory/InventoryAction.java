// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryAction (called constants only).
package org.bukkit.event.inventory;

public enum InventoryAction { PICKUP_ALL, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP }
