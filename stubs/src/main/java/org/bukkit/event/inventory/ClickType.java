// Stand-in for the Bukkit API type org.bukkit.event.inventory.ClickType (called members only).
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY;
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
