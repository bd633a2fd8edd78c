// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryClickEvent (called members only).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot, whichSlot; private final ClickType click;
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) { this(view, type, slot, click, action, -1); }
    // Slot type, action and hotbar key are accepted for the real signatures; nothing here reads them back.
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view); rawSlot = slot; whichSlot = view.convertSlot(slot); this.click = click;
    }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public ClickType getClick() { return click; }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
