// Stand-in for the Vault API interface net.milkbowl.vault.economy.Economy (called members only).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();
    double getBalance(OfflinePlayer player);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
