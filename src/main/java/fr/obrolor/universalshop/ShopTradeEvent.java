/*
 * Bukkit event carrying one shop trade by a player (product, quantity, buy or sell direction and
 * total in cents), which listeners can cancel.
 */
package fr.obrolor.universalshop;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShopTradeEvent extends Event implements Cancellable {

    /**
     * One static list shared by every instance; getHandlers and the static getHandlerList must
     * both return it for Bukkit to register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String productId;
    private final int quantity;
    private final boolean buying;
    /**
     * Whole cents in a long, so totals avoid floating-point rounding.
     */
    private final long totalCents;
    /**
     * Starts false; listeners set it through setCancelled and it is read back through isCancelled.
     */
    private boolean cancelled;

    public ShopTradeEvent(Player player, String productId, int quantity, boolean buying, long totalCents) {
        this.player = player;
        this.productId = productId;
        this.quantity = quantity;
        this.buying = buying;
        this.totalCents = totalCents;
    }

    public Player getPlayer() { return player; }
    public String getProductId() { return productId; }
    public int getQuantity() { return quantity; }
    public boolean isBuying() { return buying; }
    public long getTotalCents() { return totalCents; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
