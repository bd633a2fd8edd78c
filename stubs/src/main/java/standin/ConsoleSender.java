// Stand-in for the Bukkit server's console sender (implements org.bukkit.command.ConsoleCommandSender).
package standin;

import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSender implements ConsoleCommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { Console.print("[CONSOLE] " + String.valueOf(message).replace('§', '&')); }
    // The console is an operator holding every permission.
    @Override public boolean hasPermission(String name) { return true; }
    @Override public String toString() { return "CONSOLE"; }
}
