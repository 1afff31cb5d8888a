// A stand-in for Braintree Drop-in's DropInListener, for runs and tests (see DropInClient).
package com.braintreepayments.api;

public interface DropInListener {

    void onDropInSuccess(DropInResult dropInResult);

    void onDropInFailure(Exception error);
}
