/*
 * Payment component for the "openbanking_UK" type. The PaymentComponent base does the work, while
 * this class supplies an empty OpenBankingPaymentMethod, its supported type list and a provider
 * that builds instances from the class.
 */
package unnamed;

import com.adyen.checkout.components.model.payments.request.OpenBankingPaymentMethod;

public final class OpenBankingPaymentComponent extends PaymentComponent<OpenBankingPaymentMethod> {

    public OpenBankingPaymentComponent(
            ComponentContext componentContext,
            ComponentConfig config,
            ComponentOptions componentOptions) {
        super(componentContext, config, componentOptions);
    }

    /**
     * FACTORY is the entry point for creating this component and takes the class object rather
     * than a constructor call.
     */
    public static final ComponentProvider<OpenBankingPaymentComponent, ComponentOptions> FACTORY =
            new ClassComponentProvider<>(OpenBankingPaymentComponent.class);
    public static final String[] SUPPORTED_TYPES = new String[]{"openbanking_UK"};

    @Override
    public OpenBankingPaymentMethod createPaymentMethod() {
        return new OpenBankingPaymentMethod();
    }

    @Override
    public PaymentDetails createDetails(DetailsSource source) {
        return super.createDetails(source);
    }

    @Override
    public String[] getSupportedTypes() {
        return SUPPORTED_TYPES;
    }
}
