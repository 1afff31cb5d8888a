/*
 * Supplies a SessionController by calling the static a.b.t with the current int and the session
 * manager and wrapped session manager providers. Because the call is static, this provider holds
 * no module instance, unlike r, s and t.
 */
package com.polidea.rxandroidble;

import unnamed.NullChecks;
import unnamed.Provider;
import unnamed.SessionController;
import unnamed.SessionManager;
import unnamed.WrappedSessionManager;

public final class u implements Provider
{
	public final Provider<Integer> intProvider;
	public final Provider<SessionManager> sessionManagerProvider;
	public final Provider<WrappedSessionManager> wrappedSessionManagerProvider;

	public u(Provider<Integer> intProvider, Provider<SessionManager> sessionManagerProvider, Provider<WrappedSessionManager> wrappedSessionManagerProvider) {
		this.intProvider = intProvider;
		this.sessionManagerProvider = sessionManagerProvider;
		this.wrappedSessionManagerProvider = wrappedSessionManagerProvider;
	}

	@Override
	public SessionController get() {
		// A null Integer from intProvider throws NullPointerException at intValue(); the two
		// manager providers pass through unresolved.
		return NullChecks.checkProvided(a.b.t(intProvider.get().intValue(), sessionManagerProvider, wrappedSessionManagerProvider), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static u create(Provider<Integer> intProvider, Provider<SessionManager> sessionManagerProvider, Provider<WrappedSessionManager> wrappedSessionManagerProvider) {
		return new u(intProvider, sessionManagerProvider, wrappedSessionManagerProvider);
	}
}
