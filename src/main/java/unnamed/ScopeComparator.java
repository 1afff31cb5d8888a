package unnamed;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders scopes by their scope URI. Arguments that are not Scope throw ClassCastException.
 */
public final class ScopeComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		Scope scope = (Scope) first;
		Scope scope2 = (Scope) second;
		String key1 = scope.getScopeUri();
		String key2 = scope2.getScopeUri();
		return key1.compareTo(key2);
	}
}
