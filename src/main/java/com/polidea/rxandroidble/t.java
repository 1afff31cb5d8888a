package com.polidea.rxandroidble;

import unnamed.BasicSettings;
import unnamed.LocationSettings;
import unnamed.NullChecks;
import unnamed.Provider;
import unnamed.Settings2;

public final class t implements Provider
{
	public final a.b a;
	public final Provider<Integer> b;
	public final Provider<BasicSettings> c;
	public final Provider<LocationSettings> d;

	public t(a.b module, Provider<Integer> intProvider, Provider<BasicSettings> basicSettingsProvider, Provider<LocationSettings> locationSettingsProvider) {
		a = module;
		b = intProvider;
		c = basicSettingsProvider;
		d = locationSettingsProvider;
	}

	@Override
	public Settings2 get() {
		// Only the int is read here; both settings providers pass through unresolved, leaving it
		// to the module when to get them. A null result is rejected.
		return NullChecks.checkProvided(a.s(b.get().intValue(), c, d), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static t a(a.b module, Provider<Integer> intProvider, Provider<BasicSettings> basicSettingsProvider, Provider<LocationSettings> locationSettingsProvider) {
		return new t(module, intProvider, basicSettingsProvider, locationSettingsProvider);
	}
}
