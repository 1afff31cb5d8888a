package unnamed;

/**
 * A wrapper class around an int array with specific slot access methods.
 *
 * <p>It maintains a bit mask indicating which indices have been set, allowing for efficient
 * checks.
 */
public final class IndexedValueSet {
  public static final Companion Companion = new Companion(null);
  /**
   * There are ten slots, so valid indices are 0 to 9 and only mask bits 0 to 9 are used.
   */
  public final int[] values = new int[10];
  // Bit i is set when slot i holds a value.

  public int presentMask;
  /**
   * Sets the value at the given index. Ignores indices that are out of bounds (less than 0 or
   * greater than or equal to the size of the internal array).
   */
  public final IndexedValueSet set(int index, int value) {
    // Out-of-range indices leave both the mask and the values untouched. Returns this for
    // chaining.
    if (index >= 0 && index < values.length) {
      presentMask |= 1 << index;
      values[index] = value;
    }
    return this;
  }

  /**
   * Retrieves the value at the given index.
   *
   * <p>This method performs no checks to verify if the index has been set or is within bounds. It
   * is up to the caller to ensure the index is valid and set, or to use {@link #has(int)} to verify
   * beforehand if necessary.
   */
  public final int get(int index) {
    // Unset slots that are in range read as 0.
    return values[index];
  }

  /**
   * Retrieves the value stored at slot 1.
   *
   * <p>Returns -1 if the slot is empty.
   */
  public final int getHeaderTableSize() {
    // Mask 2 is bit 1. The masks 128, 16 and 32 below are bits 7, 4 and 5.
    return (presentMask & 2) != 0 ? values[1] : -1;
  }

  /**
   * Retrieves the value stored at slot 7.
   *
   * <p>Returns the default value (65535) if the value has not been set.
   */
  public final int getInitialWindowSize() {
    return (presentMask & 128) != 0 ? values[7] : 65535;
  }

  /**
   * Retrieves the value stored at slot 4.
   *
   * <p>Returns the default value (2147483647) if the value has not been set.
   */
  public final int getMaxConcurrentStreams() {
    return (presentMask & 16) != 0 ? values[4] : Integer.MAX_VALUE;
  }

  /**
   * Retrieves the value stored at slot 5 with a customizable fallback.
   *
   * <p>If the slot is not set, returns the provided {@code defaultValue}.
   *
   * @param defaultValue The value to return if the slot is empty.
   */
  public final int getMaxFrameSize(int defaultValue) {
    return (presentMask & 32) != 0 ? values[5] : defaultValue;
  }

  /** Returns whether the slot at the given index has been set. */
  public final boolean has(int index) {
    // Java takes shift counts modulo 32, so index 33 tests the same bit as index 1.
    return (presentMask & (1 << index)) != 0;
  }
  /** Returns the number of slots that have been set. */
  public final int count() {
    return Integer.bitCount(presentMask);
  }
  /** Copies every slot that is set in other into this set. */
  public final void mergeFrom(IndexedValueSet other) {
    Checks.checkNotNullParameter(other, "other");

    // Slots set in other overwrite this set's values. Slots set only here are kept.
    for (int i = 0; i < values.length; i++) {
      if (other.has(i)) {
        set(i, other.get(i));
      }
    }
  }

  /**
   * Holds no state.
   */
  public static final class Companion {
    public Companion() {}

    public Companion(ConstructorMarker marker) {
      this();
    }
  }
}
