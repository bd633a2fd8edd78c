// Stand-in for the Bukkit API type org.bukkit.permissions.ServerOperator (called members only).
package org.bukkit.permissions;

public interface ServerOperator {
    // The console is always op; only players store the flag.
    default void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of " + this); }
}
