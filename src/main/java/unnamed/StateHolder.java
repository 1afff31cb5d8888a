package unnamed;

/**
 * Holds a value source and a boolean flag source.
 */
public final class StateHolder {

	/**
	 * Both fields stay null until assigned from outside; the getters return them as is.
	 */
	public LiveValue<?> valueSource;
	public BooleanLiveValue<Boolean> flagSource;

	public final LiveValue<?> getValueSource() {
		return valueSource;
	}

	public final BooleanLiveValue<Boolean> getFlagSource() {
		return flagSource;
	}
}
