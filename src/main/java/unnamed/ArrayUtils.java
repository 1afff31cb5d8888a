package unnamed;

import java.lang.reflect.Array;

/**
 * Helpers for appending to arrays that grow as needed.
 */
public final class ArrayUtils {
	/**
	 * Returns an array with the desired size appended with one element.
	 */
	public static int[] appendInt(int[] cur, int curSize, int element) {
		// Grows only when the array is full and copies just the first curSize elements, so callers
		// must keep the returned array.
		if (curSize + 1 > cur.length) {
			int[] ret = new int[growSize(curSize)];
			System.arraycopy(cur, 0, ret, 0, curSize);
			cur = ret;
		}
		cur[curSize] = element;

		return cur;
	}

	/**
	 * Returns an array with the desired size appended with one element.
	 */
	public static <T> T[] appendElement(T[] cur, int curSize, T element) {
		if (curSize + 1 > cur.length) {
			// Reflection keeps the runtime component type, so a String[] grows into a String[].
			T[] ret = (T[]) Array.newInstance(cur.getClass().getComponentType(), growSize(curSize));
			System.arraycopy(cur, 0, ret, 0, curSize);
			cur = ret;
		}
		cur[curSize] = element;

		return cur;
	}

	/**
	 * Returns the size to grow to: 8 for sizes up to 4, otherwise double the current size.
	 */
	public static int growSize(int currentSize) {
		// Sizes 0 to 4 grow to 8, 5 grows to 10, and 100 grows to 200. Doubling above 1073741823
		// overflows int.
		return currentSize <= 4 ? 8 : currentSize * 2;
	}
}
