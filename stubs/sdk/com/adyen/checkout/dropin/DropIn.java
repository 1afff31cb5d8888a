// A stand-in for Adyen's Drop-in (com.adyen.checkout:drop-in), for runs and tests. No payment sheet is
// shown: the shopper is taken as having closed it (nothing comes back) unless a test has set the next
// result with setNextResult, which is then handed to the result Intent as the real drop-in does.
package com.adyen.checkout.dropin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adyen.checkout.components.model.PaymentMethodsApiResponse;

public final class DropIn {

    public static final String RESULT_KEY = "payment_result";

    private static String nextResult;

    private DropIn() {
    }

    /** Test hook: the next startPayment ends with this result code (e.g. "Authorised", "Refused"). */
    public static void setNextResult(String resultCode) {
        nextResult = resultCode;
    }

    public static void startPayment(Context context, PaymentMethodsApiResponse paymentMethodsApiResponse,
                                    DropInConfiguration dropInConfiguration, Intent resultHandlerIntent) {
        // The result is read and cleared, so each setNextResult covers one startPayment. With no
        // result set, nothing is started, as if the shopper closed the sheet.
        String result = nextResult;
        nextResult = null;
        if (result == null || resultHandlerIntent == null) {
            return;
        }
        resultHandlerIntent.putExtra(RESULT_KEY, result);
        if (!(context instanceof Activity)) {
            resultHandlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(resultHandlerIntent);
    }
}
