// A stand-in for Adyen Checkout's PaymentMethodsApiResponse (the /paymentMethods reply), for runs and tests.
package com.adyen.checkout.components.model;

import com.adyen.checkout.core.model.ModelObject;

import org.json.JSONObject;

public class PaymentMethodsApiResponse extends ModelObject {

    /**
     * Only wraps the JSON object; Adyen's serializer parses the payment methods out of it.
     */
    public static final Serializer<PaymentMethodsApiResponse> SERIALIZER = PaymentMethodsApiResponse::new;

    private final JSONObject json;

    PaymentMethodsApiResponse(JSONObject json) {
        this.json = json;
    }
}
