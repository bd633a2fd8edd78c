// Stand-in for the Bukkit API type org.bukkit.permissions.Permissible (called members only).
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
    // Only players keep attachments; the console holds every permission anyway.
    default PermissionAttachment addAttachment(Plugin plugin) { throw new UnsupportedOperationException("No attachments on " + this); }
    default void removeAttachment(PermissionAttachment attachment) { throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this); }
}
