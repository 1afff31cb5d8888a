/*
 * Handles gift card numbers entered as text. Spaces are stripped first. The cleaned digits are
 * then either regrouped into blocks of four or length-checked into a ValidatedValue.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class GiftCardNumberFormatter {

  public static final GiftCardNumberFormatter INSTANCE = new GiftCardNumberFormatter();

  public final String formatInGroups(String inputString) {
    Checks.checkNotNullParameter(inputString, "inputString");
    String text = removeSpaces(inputString);
    StringBuilder resultBuilder = new StringBuilder();
    // Example: "1234 56789" becomes "123456789", then groups "1234", "5678" and "9", giving "1234
    // 5678 9".
    while (text.length() > 0) {
      String group = StringSlices.take(text, 4);
      if (resultBuilder.length() > 0) {
        resultBuilder.append(' ');
      }
      resultBuilder.append(group);
      // removePrefix drops the group just taken, so each pass shortens text by up to four
      // characters until it is empty.
      text = StringsKt.removePrefix(text, group);
    }
    String result = resultBuilder.toString();
    Checks.checkNotNullExpressionValue(result, "resultBuilder.toString()");
    return result;
  }

  public final ValidatedValue<String> validate(String giftCardNumber) {
    Checks.checkNotNullParameter(giftCardNumber, "giftCardNumber");
    String rawNumber = removeSpaces(giftCardNumber);
    ValidationState validationResult = ValidationState.Valid.INSTANCE;
    // Lengths of 15 to 32 characters after space removal are valid; shorter or longer numbers get
    // the same not-valid message.
    if (rawNumber.length() < 15) {
      validationResult = new ValidationState.Invalid(CheckoutStrings.checkout_giftcard_number_not_valid);
    } else {
      if (rawNumber.length() > 32) {
        validationResult = new ValidationState.Invalid(CheckoutStrings.checkout_giftcard_number_not_valid);
      }
    }
    return new ValidatedValue<>(rawNumber, validationResult);
  }

  public final String removeSpaces(String text) {
    Checks.checkNotNullParameter(text, "text");
    return StringReplacements.replace(text, " ", "", false, 4, null);
  }
}
