// Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredServiceProvider (called members only).
package org.bukkit.plugin;

/**
 * Not Comparable here, unlike Bukkit's class, which orders providers by priority.
 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service; private final T provider; private final ServicePriority priority; private final Plugin plugin;
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service; this.provider = provider; this.priority = priority; this.plugin = plugin;
    }
    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
    public ServicePriority getPriority() { return priority; }
    public Plugin getPlugin() { return plugin; }
}
