// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView (called members only).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player; private final Inventory top; private final String title;
    public InventoryView(HumanEntity player, Inventory top, String title) { this.player = player; this.top = top; this.title = title; }
    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    // Raw slots past the top inventory run through the 27 main slots (9-35) and then the hotbar (0-8).
    public int convertSlot(int raw) { int s = raw - top.getSize(); return s < 0 ? raw : s < 27 ? s + 9 : s - 27; }
}
