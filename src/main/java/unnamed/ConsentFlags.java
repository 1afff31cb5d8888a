/*
 * Defines consent-related flags once, in a static initializer, all from one builder configured for
 * a single package, each with a default value. getVersion reads the storage consent version flag
 * and unboxes it to a long.
 */
package unnamed;

public final class ConsentFlags implements FlagSupplier {
	public static final BooleanFlag consentState;
	public static final BooleanFlag thirdPartyConsentState;
	public static final BooleanFlag serviceConsentStateW36;
	public static final BooleanFlag storageConsentVersion;

	static {
		FlagsBuilder builder = new FlagsBuilder(FlagsBuilderFactory.forPackage("com.google.android.gms.measurement")).configured();
		consentState = builder.createBooleanFlag("measurement.client.consent_state_v1", true);
		thirdPartyConsentState = builder.createBooleanFlag("measurement.client.3p_consent_state_v1", true);
		serviceConsentStateW36 = builder.createBooleanFlag("measurement.service.consent_state_v1_W36", true);
		storageConsentVersion = builder.createLongFlag("measurement.service.storage_consent_support_version", 203600L);
	}

	@Override
	public final long getVersion() {
		// The flag's value comes back as an object and is unboxed; with the default left in place
		// this returns 203600.
		return ((Long) storageConsentVersion.get()).longValue();
	}
}
