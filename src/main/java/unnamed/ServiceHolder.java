/*
 * Holds one shared ConsentService supplier, built in the constructor by wrapping a new
 * ConsentServiceImpl through two calls. get returns its service, and the static helpers forward to
 * that service through INSTANCE.
 */
package unnamed;

public final class ServiceHolder implements ServiceSupplier {
	public static final ServiceHolder INSTANCE = new ServiceHolder();
	public final ServiceSupplier serviceSource;

	public ServiceHolder() {
		ServiceSupplier supplier = com.google.android.gms.internal.measurement.a.b(new ConsentServiceImpl());
		serviceSource = com.google.android.gms.internal.measurement.a.a(supplier);
	}

	@Override
	public final ConsentService get() {
		return (ConsentService) this.serviceSource.get();
	}

	public static boolean initialize() {
		INSTANCE.get().initialize();
		// Always returns true once initialize has returned; an exception from the service
		// propagates.
		return true;
	}

	public static boolean isEnabled() {
		return INSTANCE.get().isEnabled();
	}
}
