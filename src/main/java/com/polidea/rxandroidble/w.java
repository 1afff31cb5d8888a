package com.polidea.rxandroidble;

import unnamed.Provider;

public final class w implements Provider
{
	public final a.b a;

	public w(a.b module) {
		a = module;
	}

	public static w a(a.b module) {
		return new w(module);
	}

	@Override
	public Integer get() {
		// The module's value is returned as is, with no null check.
		return a.v();
	}
}
