/*
 * Wraps either the internal balance system or a Vault economy provider looked up through Bukkit's
 * services manager, calling Vault's methods by reflection on the loaded class.
 */
package fr.obrolor.universalshop;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class Economy {
    private final Object provider;
    private final Class<?> api;

    public Economy(String mode) throws Exception {
        // INTERNAL leaves the provider null, which is what external() reports.
        if (mode.equalsIgnoreCase("INTERNAL")) { provider = null; api = null; return; }
        if (!mode.equalsIgnoreCase("VAULT")) throw new IllegalArgumentException("economy must be INTERNAL or VAULT.");
        api = Class.forName("net.milkbowl.vault.economy.Economy");
        RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(api);
        // Selecting VAULT with no registered provider fails at construction instead of on the
        // first payment.
        if (registration == null) throw new IllegalStateException("VAULT selected but no economy provider is registered.");
        provider = registration.getProvider();
    }

    public boolean external() { return provider != null; }
    public String providerName() throws Exception {
        return external() ? String.valueOf(api.getMethod("getName").invoke(provider)) : "INTERNAL";
    }

    public long balance(Player player) throws Exception {
        // The provider's double balance is converted with Money.fromProvider.
        double amount = ((Number) api.getMethod("getBalance", OfflinePlayer.class).invoke(provider, player)).doubleValue();
        return Money.fromProvider(amount);
    }

    public boolean change(Player player, long amount, boolean deposit) throws Exception {
        Object response = api.getMethod(deposit ? "depositPlayer" : "withdrawPlayer", OfflinePlayer.class, double.class)
                .invoke(provider, player, amount / 100.0);
        // Success is read from the response's transactionSuccess method.
        return (Boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
    }
}
