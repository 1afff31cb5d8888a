// A stand-in for Braintree Drop-in's DropInRequest, for runs and tests (see DropInClient).
package com.braintreepayments.api;

public class DropInRequest {

    private boolean vaultManagerEnabled;

    public void setVaultManagerEnabled(boolean vaultManagerEnabled) {
        // Stored only; nothing reads it here.
        this.vaultManagerEnabled = vaultManagerEnabled;
    }
}
