package com.polidea.rxandroidble;

import unnamed.BooleanStateSource;
import unnamed.NullChecks;
import unnamed.Provider;

public final class s implements Provider
{
	public final a.b a;
	public final Provider<Integer> b;
	public final Provider<BooleanStateSource> c;

	public s(a.b module, Provider<Integer> intProvider, Provider<BooleanStateSource> stateSourceProvider) {
		a = module;
		b = intProvider;
		c = stateSourceProvider;
	}

	@Override
	public rx.b<Boolean> get() {
		// The int is read on each call; the state source stays a provider for the module to
		// resolve. A null result is rejected.
		return NullChecks.checkProvided(a.r(b.get().intValue(), c), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static s a(a.b module, Provider<Integer> intProvider, Provider<BooleanStateSource> stateSourceProvider) {
		return new s(module, intProvider, stateSourceProvider);
	}
}
