package net.milkbowl.vault.economy;

/** Stand-in for Vault's EconomyResponse. */
public class EconomyResponse {
    /**
     * Vault's ResponseType also has NOT_IMPLEMENTED, which is absent here.
     */
    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(final double amount, final double balance, final ResponseType type, final String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
