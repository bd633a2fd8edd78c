package fr.obrolor.universalshop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

// A second plug-in, packed into a jar by MarketTest, that watches the market and vetoes "Veto" players as another plug-in would.
public final class MarketSpy extends JavaPlugin implements Listener {
    @Override public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }
    @EventHandler public void market(ShopMarketEvent e) {
        getLogger().info("market " + e.getAction() + " " + e.getListingId() + " " + e.getQuantity() + " " + e.getTotalCents());
        e.setCancelled(e.getPlayer().getName().startsWith("Veto"));
    }
    @EventHandler public void committed(ShopTransactionEvent e) { getLogger().info("committed " + e.getDescription()); }
}
