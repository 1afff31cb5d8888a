/*
 * Supplies Settings2 on demand by passing the current int from intProvider to module.s along with
 * the basic and location settings providers, which are handed over as providers and not resolved
 * here. The result goes through NullChecks.checkProvided.
 */
package com.polidea.rxandroidble;

import unnamed.BasicSettings;
import unnamed.LocationSettings;
import unnamed.NullChecks;
import unnamed.Provider;
import unnamed.Settings2;

public final class t implements Provider
{
	public final a.b module;
	public final Provider<Integer> intProvider;
	public final Provider<BasicSettings> basicSettingsProvider;
	public final Provider<LocationSettings> locationSettingsProvider;

	public t(a.b module, Provider<Integer> intProvider, Provider<BasicSettings> basicSettingsProvider, Provider<LocationSettings> locationSettingsProvider) {
		this.module = module;
		this.intProvider = intProvider;
		this.basicSettingsProvider = basicSettingsProvider;
		this.locationSettingsProvider = locationSettingsProvider;
	}

	@Override
	public Settings2 get() {
		// Only intProvider is asked for a value; a null Integer fails at intValue() with
		// NullPointerException before module.s is called.
		return NullChecks.checkProvided(module.s(intProvider.get().intValue(), basicSettingsProvider, locationSettingsProvider), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static t create(a.b module, Provider<Integer> intProvider, Provider<BasicSettings> basicSettingsProvider, Provider<LocationSettings> locationSettingsProvider) {
		return new t(module, intProvider, basicSettingsProvider, locationSettingsProvider);
	}
}
