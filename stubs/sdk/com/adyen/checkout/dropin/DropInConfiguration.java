// A stand-in for Adyen Drop-in's DropInConfiguration, for runs and tests (see DropIn).
package com.adyen.checkout.dropin;

import android.content.Context;

import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.dropin.service.DropInService;

public class DropInConfiguration {

    private DropInConfiguration() {
    }

    public static class Builder {

        /**
         * Every argument and setting is dropped, so build gives an empty configuration, unlike
         * Adyen's builder, which keeps them for the drop-in.
         */
        public Builder(Context context, Class<? extends DropInService> serviceClass, String clientKey) {
        }

        public Builder setEnvironment(Environment environment) {
            return this;
        }

        public Builder addCardConfiguration(CardConfiguration cardConfiguration) {
            return this;
        }

        public DropInConfiguration build() {
            return new DropInConfiguration();
        }
    }
}
