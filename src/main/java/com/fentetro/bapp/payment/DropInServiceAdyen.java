package com.fentetro.bapp.payment;

import com.adyen.checkout.dropin.service.DropInService;

/**
 * The payment service BraintreeActivity hands to the Adyen drop-in. The checkout itself runs in
 * BraintreeActivity: the drop-in's payment data reaches it as a sticky PaymentEvent, and its
 * answer comes back as an AdyenResultEvent.
 */
public class DropInServiceAdyen extends DropInService {
}
