// A stand-in for Adyen Checkout's CardConfiguration, for runs and tests.
package com.adyen.checkout.card;

import android.content.Context;

/**
 * The context and client key are ignored here, unlike Adyen's builder, which keeps them in the
 * built configuration.
 */
public class CardConfiguration {

    private CardConfiguration() {
    }

    public static class Builder {

        public Builder(Context context, String clientKey) {
        }

        public CardConfiguration build() {
            return new CardConfiguration();
        }
    }
}
