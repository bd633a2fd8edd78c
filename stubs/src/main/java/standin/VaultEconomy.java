// Stand-in for a Vault economy provider plug-in: integer-cent balances persisted in <run>/vault.yml.
package standin;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

/**
 * Rounds every amount half-up to whole cents and saves vault.yml after each accepted change, so a
 * balance never holds fractions of a cent.
 */
public final class VaultEconomy implements Economy {
    private static VaultEconomy provider;
    private final File file;
    private final YamlConfiguration cents; // <uuid>: balance in cents

    private VaultEconomy(File file) { this.file = file; cents = YamlConfiguration.loadConfiguration(file); }

    public static void start(File runFolder) {
        Console.register("eco", VaultEconomy::eco);
        if (!Boolean.getBoolean("standin.vault")) return;
        provider = new VaultEconomy(new File(runFolder, "vault.yml"));
        Bukkit.getServicesManager().register(Economy.class, provider, null, ServicePriority.Normal);
    }
    public static void stop() { if (provider != null) provider.save(); }

    private static void eco(String[] words) {
        if (provider == null) { Console.print("Vault is off (start with -Dstandin.vault=true)."); return; }
        if (words.length != 2) { Console.print("Usage: eco <name> <amount>"); return; }
        Player online = Bukkit.getPlayerExact(words[0]);
        UUID id = online != null ? online.getUniqueId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[0]).getBytes(StandardCharsets.UTF_8));
        long amount;
        try { amount = toCents(Double.parseDouble(words[1])); } catch (NumberFormatException e) { amount = -1; }
        if (amount < 0 || !provider.change(id, amount)) Console.print("Vault refused " + words[1] + " for " + words[0] + ".");
        else Console.print("Vault balance of " + words[0] + ": " + BigDecimal.valueOf(provider.get(id), 2).toPlainString());
    }

    // -1 marks an amount the provider refuses (negative, not finite or too large).
    private static long toCents(double amount) {
        if (!Double.isFinite(amount) || amount < 0) return -1;
        try { return BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact(); }
        catch (ArithmeticException e) { return -1; }
    }
    private synchronized long get(UUID id) { return cents.getLong(id.toString()); }
    private synchronized boolean change(UUID id, long delta) {
        long balance = get(id);
        if (delta < 0 && balance < -delta) return false;
        try { cents.set(id.toString(), Math.addExact(balance, delta)); } catch (ArithmeticException e) { return false; }
        save(); return true;
    }
    private synchronized void save() {
        try { cents.save(file); } catch (Exception e) { Console.print("[SEVERE] [Vault] Cannot save " + file + ": " + e); }
    }
    private EconomyResponse apply(OfflinePlayer player, double amount, boolean deposit) {
        long delta = toCents(amount);
        // standin.vault.decline plays a provider that refuses every withdrawal (e.g. a frozen account).
        boolean declined = !deposit && Boolean.getBoolean("standin.vault.decline");
        boolean ok = delta >= 0 && !declined && change(player.getUniqueId(), deposit ? delta : -delta);
        return new EconomyResponse(amount, getBalance(player), ok ? null : declined ? "Withdrawal declined" : delta < 0 ? "Invalid amount" : deposit ? "Balance too large" : "Insufficient funds");
    }

    // standin.vault.name stands for another provider plug-in taking over the same balances.
    @Override public String getName() { return System.getProperty("standin.vault.name", "StandinEconomy"); }
    @Override public double getBalance(OfflinePlayer player) { return get(player.getUniqueId()) / 100.0; }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return apply(player, amount, true); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return apply(player, amount, false); }
}
