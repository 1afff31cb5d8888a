/*
 * Supplies an Operation by passing the current int and three operation providers (basic, combined
 * and configured) to the static a.b.u, then running the result through NullChecks.checkProvided.
 * No module instance is kept, since the call is static.
 */
package com.polidea.rxandroidble;

import unnamed.BasicOperation;
import unnamed.CombinedOperation;
import unnamed.ConfiguredOperation;
import unnamed.NullChecks;
import unnamed.Operation;
import unnamed.Provider;

public final class v implements Provider
{
	public final Provider<Integer> intProvider;
	public final Provider<BasicOperation> basicOperationProvider;
	public final Provider<CombinedOperation> combinedOperationProvider;
	public final Provider<ConfiguredOperation> configuredOperationProvider;

	public v(Provider<Integer> intProvider, Provider<BasicOperation> basicOperationProvider, Provider<CombinedOperation> combinedOperationProvider, Provider<ConfiguredOperation> configuredOperationProvider) {
		this.intProvider = intProvider;
		this.basicOperationProvider = basicOperationProvider;
		this.combinedOperationProvider = combinedOperationProvider;
		this.configuredOperationProvider = configuredOperationProvider;
	}

	@Override
	public Operation get() {
		// Only intProvider is resolved here; none of the three operation providers is asked for a
		// value in get(), and a null Integer throws NullPointerException at intValue().
		return NullChecks.checkProvided(a.b.u(intProvider.get().intValue(), basicOperationProvider, combinedOperationProvider, configuredOperationProvider), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static v create(Provider<Integer> intProvider, Provider<BasicOperation> basicOperationProvider, Provider<CombinedOperation> combinedOperationProvider, Provider<ConfiguredOperation> configuredOperationProvider) {
		return new v(intProvider, basicOperationProvider, combinedOperationProvider, configuredOperationProvider);
	}
}
