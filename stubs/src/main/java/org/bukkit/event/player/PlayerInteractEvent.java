// Stand-in for the Bukkit API type org.bukkit.event.player.PlayerInteractEvent (called members only).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;

/**
 * Keeps no item or block face, and cancellation is one flag rather than Bukkit's pair of Results.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Action action; private final Block clicked; private boolean cancel;
    public PlayerInteractEvent(Player who, Action action, Block clickedBlock) { super(who); this.action = action; clicked = clickedBlock; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
