// Stand-in for the Bukkit API type org.bukkit.block.Block (called members only).
package org.bukkit.block;

public interface Block {
    BlockState getState();
}
