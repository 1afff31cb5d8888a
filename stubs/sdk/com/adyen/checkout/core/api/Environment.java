// A stand-in for Adyen Checkout's Environment, for runs and tests.
package com.adyen.checkout.core.api;

public final class Environment {

    /**
     * TEST carries no endpoint here, unlike Adyen's.
     */
    public static final Environment TEST = new Environment();

    private Environment() {
    }
}
