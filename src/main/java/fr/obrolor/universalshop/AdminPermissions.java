/*
 * Maps shop admin actions to permission scopes and decides whether a permission checker grants an
 * action. scope reduces an action name to one of the SCOPES entries, or returns it unchanged.
 * allowed checks the blanket admin node first, then one of two things: any scoped node for the
 * admin and panel entry points, or the single node for the resolved scope.
 */
package fr.obrolor.universalshop;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class AdminPermissions {
    public static final List<String> SCOPES = Arrays.asList(
            "catalog", "commands", "stock", "balance", "history", "recovery",
            "manage", "backup", "reload");

    private AdminPermissions() {}
    public static String scope(String action) {
        // Colons become dots, so "Admin:Manage:Restock" becomes "manage.restock" and maps to
        // "stock", the same as "admin.manage.restock".
        String value = action.toLowerCase(Locale.ROOT).replace(':', '.');
        if (value.startsWith("admin.")) value = value.substring(6);
        if (Arrays.asList("add", "remove", "price", "duplicate", "rename", "category",
                "editor", "diagnose", "sign").contains(value)) return "catalog";
        if (value.equals("export")) return "backup";
        if (value.equals("command")) return "manage";
        if (value.startsWith("manage.")) {
            String operation = value.substring("manage.".length());
            if (Arrays.asList("stock", "restock", "reset-demand").contains(operation)) return "stock";
            if (Arrays.asList("stats", "report").contains(operation)) return "history";
            return "manage";
        }
        return value;
    }

    public static boolean allowed(Predicate<String> permission, String action) {
        if (permission.test("universalshop.admin")) return true;
        String scope = scope(action);
        // The bare admin menu and panel are allowed when at least one scoped node is held.
        if (scope.equals("admin") || scope.equals("panel")) {
            for (String candidate : SCOPES) if (permission.test("universalshop.admin." + candidate)) return true;
            return false;
        }
        // A scope outside SCOPES is refused even if a matching node exists, because only listed
        // scopes are ever tested.
        return SCOPES.contains(scope) && permission.test("universalshop.admin." + scope);
    }
}
