// Stand-in for the Bukkit API type org.bukkit.GameMode (called constants only).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
