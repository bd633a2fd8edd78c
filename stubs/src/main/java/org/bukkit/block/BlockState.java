// Stand-in for the Bukkit API type org.bukkit.block.BlockState (instanceof target only).
package org.bukkit.block;

public interface BlockState {}
