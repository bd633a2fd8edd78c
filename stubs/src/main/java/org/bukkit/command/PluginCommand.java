// Stand-in for the Bukkit API type org.bukkit.command.PluginCommand (called members only).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner; private CommandExecutor executor; private TabCompleter completer;
    public PluginCommand(String name, List<String> aliases, String usage, Plugin owner) { super(name, aliases, usage); this.owner = owner; executor = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, no permission test runs first, a disabled plugin throws
        // IllegalStateException rather than CommandException, and executor exceptions are not
        // wrapped.
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !usage.isEmpty()) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter ? (TabCompleter) executor : null;
        List<String> result = c == null || !owner.isEnabled() ? null : c.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }
}
