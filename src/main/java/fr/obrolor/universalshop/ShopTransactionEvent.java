/*
 * Bukkit event, not cancellable, reporting a money movement for a player by UUID, with an id,
 * description, amount in cents and a credit flag.
 */
package fr.obrolor.universalshop;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ShopTransactionEvent extends Event {

	/**
	 * Static and shared by all instances, returned by both handler accessors.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final UUID player;
	private final String transactionId;
	private final String description;
	private final long cents;
	/**
	 * Direction is kept in this flag, separate from the cents amount.
	 */
	private final boolean credit; 

	/**
	 * The id argument is stored as transactionId.
	 */
	public ShopTransactionEvent(UUID player, String id, String description, long cents, boolean credit) {
		this.player = player;
		this.transactionId = id;
		this.description = description; 
		this.cents = cents;
		this.credit = credit;
	}

	public UUID getPlayerId() {
		return player;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getDescription() {
		return description;
	}

	public long getTotalCents() {
		return cents;
	}

	public boolean isCredit() {
		return credit;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
