// A stand-in for Braintree Drop-in's DropInResult, for runs and tests (see DropInClient).
package com.braintreepayments.api;

public class DropInResult {

    private final PaymentMethodNonce paymentMethodNonce;
    private final String deviceData;

    DropInResult(PaymentMethodNonce paymentMethodNonce, String deviceData) {
        this.paymentMethodNonce = paymentMethodNonce;
        this.deviceData = deviceData;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public String getDeviceData() {
        return deviceData;
    }
}
