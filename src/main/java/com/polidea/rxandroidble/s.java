/*
 * Supplies an rx.Observable<Boolean> on demand: each get() reads the current int from intProvider
 * and passes it to module.r together with the state source provider itself, unresolved. The result
 * goes through NullChecks.checkProvided.
 */
package com.polidea.rxandroidble;

import unnamed.BooleanStateSource;
import unnamed.NullChecks;
import unnamed.Provider;

public final class s implements Provider
{
	public final a.b module;
	public final Provider<Integer> intProvider;
	public final Provider<BooleanStateSource> stateSourceProvider;

	public s(a.b module, Provider<Integer> intProvider, Provider<BooleanStateSource> stateSourceProvider) {
		this.module = module;
		this.intProvider = intProvider;
		this.stateSourceProvider = stateSourceProvider;
	}

	@Override
	public rx.Observable<Boolean> get() {
		// intValue() unboxes, so a null Integer from intProvider throws NullPointerException
		// before module.r runs.
		return NullChecks.checkProvided(module.r(intProvider.get().intValue(), stateSourceProvider), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static s create(a.b module, Provider<Integer> intProvider, Provider<BooleanStateSource> stateSourceProvider) {
		return new s(module, intProvider, stateSourceProvider);
	}
}
