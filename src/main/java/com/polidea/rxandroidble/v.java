package com.polidea.rxandroidble;

import unnamed.BasicOperation;
import unnamed.CombinedOperation;
import unnamed.ConfiguredOperation;
import unnamed.NullChecks;
import unnamed.Operation;
import unnamed.Provider;

/**
 * Like u, this holds no module; every input is a provider.
 */
public final class v implements Provider
{
	public final Provider<Integer> a_4;
	public final Provider<BasicOperation> b_3;
	public final Provider<CombinedOperation> c;
	public final Provider<ConfiguredOperation> d;

	public v(Provider<Integer> intProvider, Provider<BasicOperation> basicOperationProvider, Provider<CombinedOperation> combinedOperationProvider, Provider<ConfiguredOperation> configuredOperationProvider) {
		a_4 = intProvider;
		b_3 = basicOperationProvider;
		c = combinedOperationProvider;
		d = configuredOperationProvider;
	}

	@Override
	public Operation get() {
		// Each get() re-reads the int and hands the three operation providers to the module
		// unresolved. A null result is rejected.
		return NullChecks.checkProvided(a.b.u(a_4.get().intValue(), b_3, c, d), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static v a(Provider<Integer> intProvider, Provider<BasicOperation> basicOperationProvider, Provider<CombinedOperation> combinedOperationProvider, Provider<ConfiguredOperation> configuredOperationProvider) {
		return new v(intProvider, basicOperationProvider, combinedOperationProvider, configuredOperationProvider);
	}
}
