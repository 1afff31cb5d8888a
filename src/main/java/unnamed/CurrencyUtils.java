/*
 * Converts integer minor-unit amounts into BigDecimal values by finding how many fraction digits a
 * currency uses. It tries the checkout library's currency table first, then java.util.Currency,
 * and returns zero when neither knows the code.
 */
package unnamed;

import com.adyen.checkout.components.model.payments.Amount;
import com.adyen.checkout.components.util.CheckoutCurrency;
import com.adyen.checkout.core.exception.CheckoutException;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyUtils {

    public static final String logTag = TagProvider.getTag();

    public static int getFractionDigits(String currency) {

        // Uppercases the code and strips every non-letter, so " usd " and "u.s.d" both become
        // "USD" before lookup.
        String currencyCode = currency.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]","");

        try {
            return CheckoutCurrency.find(currencyCode).getFractionDigits();
        } catch (CheckoutException exception) {
            Logger.d(logTag, currencyCode + " is an unsupported currency. Falling back to information from java.util.Currency.", exception);
            try {
                // Math.max clamps the -1 that java.util.Currency reports for pseudo-currencies
                // without minor units.
                return Math.max(Currency.getInstance(currencyCode).getDefaultFractionDigits(), 0);
            } catch (IllegalArgumentException argumentException) {
                Logger.d(logTag, "Could not determine fraction digits for " + currencyCode, argumentException);
                return 0;
            }
        }
    }

    public static BigDecimal fromMinorUnits(long minorUnits, String currencyCode) {
        // The digit count becomes the scale, so 1234 minor units of a two-digit currency gives
        // 12.34.
        return BigDecimal.valueOf(minorUnits, getFractionDigits(currencyCode));
    }

    public static BigDecimal toBigDecimal(Amount amount) {
        return fromMinorUnits(amount.getValue(), amount.getCurrency());
    }

}
