package com.polidea.rxandroidble;

import android.location.LocationManager;

import unnamed.NullChecks;
import unnamed.Provider;

public final class r implements Provider
{
	public final a.b module;

	public r(a.b module) {
		this.module = module;
	}

	@Override
	public LocationManager get() {
		return NullChecks.checkProvided(module.q(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static r create(a.b module) {
		return new r(module);
	}
}
