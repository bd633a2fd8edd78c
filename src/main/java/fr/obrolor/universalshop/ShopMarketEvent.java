/*
 * Bukkit event carrying a shop market action for listeners: the acting player, listing id, seller
 * UUID, an action string, quantity and total in cents, all fixed at construction. Only the
 * cancelled flag can change, so a listener may cancel the action. The static HandlerList is shared
 * by the instance and static accessors.
 */
package fr.obrolor.universalshop;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShopMarketEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String listingId;
    private final String action;
    private final UUID seller;
    private final int quantity;
    private final long totalCents;
    private boolean cancelled;

    /**
     * The parameter order differs from the field order: seller comes before action here.
     */
    public ShopMarketEvent(Player player, String listingId, UUID seller, String action,
        int quantity, long totalCents) {
        this.player = player;
        this.listingId = listingId;
        this.seller = seller;
        this.action = action;
        this.quantity = quantity;
        this.totalCents = totalCents;
    }

    public Player getPlayer() {
        return player;
    }

    public String getListingId() {
        return listingId;
    }

    public UUID getSeller() {
        return seller;
    }

    public String getAction() {
        return action;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getTotalCents() {
        return totalCents;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean value) {
        this.cancelled = value;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by name when registering listeners, so it must return the
     * same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
