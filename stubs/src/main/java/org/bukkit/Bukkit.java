// Stand-in for the Bukkit API type org.bukkit.Bukkit (called members only): the static facade of the stand-in server.
package org.bukkit;

import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Players;
import standin.StandinServer;

public final class Bukkit {
    private Bukkit() {}
    public static Server getServer() { return StandinServer.INSTANCE; }
    public static PluginManager getPluginManager() { return StandinServer.INSTANCE.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return StandinServer.INSTANCE.getScheduler(); }
    public static ServicesManager getServicesManager() { return StandinServer.INSTANCE.getServicesManager(); }
    public static ConsoleCommandSender getConsoleSender() { return StandinServer.CONSOLE; }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return StandinServer.dispatch(sender, commandLine); }
    public static Player getPlayer(UUID id) { return Players.byId(id); }
    public static Player getPlayerExact(String name) { return Players.exact(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return Players.online(); }
    public static boolean isPrimaryThread() { return Thread.currentThread() == StandinServer.mainThread; }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return Players.createInventory(holder, size, title); }
    // The stand-in knows no recipes; callers treat an empty iterator as "nothing craftable".
    public static Iterator<Recipe> recipeIterator() { return Collections.emptyIterator(); }
}
