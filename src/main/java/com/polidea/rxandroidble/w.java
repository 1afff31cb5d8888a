/*
 * Supplies an Integer straight from module.v(), without the checkProvided call the other providers
 * here use.
 */
package com.polidea.rxandroidble;

import unnamed.Provider;

public final class w implements Provider
{
	public final a.b module;

	public w(a.b module) {
		this.module = module;
	}

	public static w create(a.b module) {
		return new w(module);
	}

	@Override
	public Integer get() {
		return module.v();
	}
}
