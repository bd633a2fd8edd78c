// Stand-in for the Bukkit API type org.bukkit.ChatColor (called members only: the two static helpers).
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final Pattern STRIP = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");
    private ChatColor() {}
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            // Unlike Bukkit, x is not in this list, so &x hex sequences stay untranslated.
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(b[i + 1]) >= 0) {
                b[i] = '\u00A7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
    public static String stripColor(String input) { return input == null ? null : STRIP.matcher(input).replaceAll(""); }
}
