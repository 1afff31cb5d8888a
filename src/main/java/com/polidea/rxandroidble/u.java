package com.polidea.rxandroidble;

import unnamed.NullChecks;
import unnamed.Provider;
import unnamed.SessionController;
import unnamed.SessionManager;
import unnamed.WrappedSessionManager;

public final class u implements Provider
{
	public final Provider<Integer> a_4;
	public final Provider<SessionManager> b_3;
	public final Provider<WrappedSessionManager> c;

	public u(Provider<Integer> intProvider, Provider<SessionManager> sessionManagerProvider, Provider<WrappedSessionManager> wrappedSessionManagerProvider) {
		a_4 = intProvider;
		b_3 = sessionManagerProvider;
		c = wrappedSessionManagerProvider;
	}

	@Override
	public SessionController get() {
		// Static call on the module class, so no module instance is held; only the int is resolved
		// per call, and both managers pass through as providers.
		return NullChecks.checkProvided(a.b.t(a_4.get().intValue(), b_3, c), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static u a(Provider<Integer> intProvider, Provider<SessionManager> sessionManagerProvider, Provider<WrappedSessionManager> wrappedSessionManagerProvider) {
		return new u(intProvider, sessionManagerProvider, wrappedSessionManagerProvider);
	}
}
