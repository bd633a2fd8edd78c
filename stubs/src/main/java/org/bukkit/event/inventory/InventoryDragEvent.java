// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryDragEvent (called members only).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/**
 * Holds only the view, with no dragged slots or cursors.
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    public InventoryDragEvent(InventoryView view) { super(view); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
