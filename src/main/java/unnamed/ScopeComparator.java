package unnamed;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders scopes by the string q() returns. Arguments that are not Scope throw ClassCastException.
 */
public final class ScopeComparator implements Comparator {
	@Override
	public final int compare(Object obj, Object obj2) {
		Scope scope = (Scope) obj;
		Scope scope2 = (Scope) obj2;
		String key1 = scope.q();
		String key2 = scope2.q();
		return key1.compareTo(key2);
	}
}
