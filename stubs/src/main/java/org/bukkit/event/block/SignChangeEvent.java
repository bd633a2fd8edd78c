// Stand-in for the Bukkit API type org.bukkit.event.block.SignChangeEvent (called members only).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.*;

/**
 * Keeps no sign block, unlike Bukkit's event, whose constructor also takes it.
 */
public class SignChangeEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Player player; private final String[] lines; private boolean cancel;
    public SignChangeEvent(Player player, String[] lines) { this.player = player; this.lines = lines; }
    public Player getPlayer() { return player; }
    public String getLine(int index) { return lines[index]; }
    public void setLine(int index, String line) { lines[index] = line; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
