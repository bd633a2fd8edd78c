// Stand-in for the Vault API result net.milkbowl.vault.economy.EconomyResponse (called members only).
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public final double amount, balance;
    public final String errorMessage; // null on success
    public EconomyResponse(double amount, double balance, String errorMessage) { this.amount = amount; this.balance = balance; this.errorMessage = errorMessage; }
    public boolean transactionSuccess() { return errorMessage == null; }
}
