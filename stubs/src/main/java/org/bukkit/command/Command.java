// Stand-in for the Bukkit API type org.bukkit.command.Command (called members only).
package org.bukkit.command;

import java.util.*;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name; private final List<String> aliases; protected final String usage;
    protected Command(String name, List<String> aliases, String usage) { this.name = name; this.aliases = aliases; this.usage = usage; }
    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    // Default completion: names of online players starting with the last word.
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT); List<String> names = new ArrayList<>();
        for (Player p : standin.Players.online()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        return names;
    }
}
