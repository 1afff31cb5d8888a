package com.polidea.rxandroidble;

import android.location.LocationManager;

import unnamed.NullChecks;
import unnamed.Provider;

public final class r implements Provider
{
	public final a.b a;

	public r(a.b module) {
		a = module;
	}

	@Override
	public LocationManager get() {
		return NullChecks.checkProvided(a.q(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static r a(a.b module) {
		return new r(module);
	}
}
