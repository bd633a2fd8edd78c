// Stand-in for the Bukkit API type org.bukkit.block.Sign (called members only).
package org.bukkit.block;

public interface Sign extends BlockState {
    @Deprecated String getLine(int index);
}
