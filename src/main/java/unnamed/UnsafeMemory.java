/*
 * Wraps a sun.misc.Unsafe instance. Offset lookups and the int, long and Object reads and writes
 * forward straight to it. Boolean, float and double reads and byte, boolean, float and double
 * writes are left abstract for subclasses. An offset comes from objectFieldOffset, or for arrays
 * from arrayBaseOffset plus index times arrayIndexScale, and is passed with its holder object to
 * the get and put methods.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Direct memory access through {@link Unsafe}. */
public abstract class UnsafeMemory {
	public final Unsafe unsafe;

	public UnsafeMemory(Unsafe unsafe) {
		this.unsafe = unsafe;
	}

	/**
	 * Combined with arrayIndexScale it locates element i at base + i * scale; for example, a base
	 * of 16 and a scale of 4 put element 3 at offset 28.
	 */
	public final int arrayBaseOffset(Class c) {
		return unsafe.arrayBaseOffset(c);
	}

	public final int arrayIndexScale(Class c) {
		return unsafe.arrayIndexScale(c);
	}

	public abstract boolean getBoolean(Object obj, long offset);

	public final int getInt(Object obj, long offset) {
		return unsafe.getInt(obj, offset);
	}

	public final long getLong(Object obj, long offset) {
		return unsafe.getLong(obj, offset);
	}

	public abstract float getFloat(Object obj, long offset);

	public abstract double getDouble(Object obj, long offset);

	public final long objectFieldOffset(Field field) {
		return unsafe.objectFieldOffset(field);
	}

	public final Object getObject(Object obj, long offset) {
		return unsafe.getObject(obj, offset);
	}

	public abstract void putByte(Object obj, long offset, byte newValue);

	public final void putInt(Object obj, long offset, int newValue) {
		unsafe.putInt(obj, offset, newValue);
	}

	public final void putLong(Object obj, long offset, long newValue) {
		unsafe.putLong(obj, offset, newValue);
	}

	public abstract void putDouble(Object obj, long offset, double newValue);

	public abstract void putFloat(Object obj, long offset, float newValue);

	public abstract void putBoolean(Object obj, long offset, boolean newValue);

	public final void putObject(Object obj, long offset, Object newValue) {
		unsafe.putObject(obj, offset, newValue);
	}
}
