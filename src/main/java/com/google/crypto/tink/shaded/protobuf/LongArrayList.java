package com.google.crypto.tink.shaded.protobuf;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

import unnamed.PrimitiveCollection;

/**
 * Growable list of primitive longs. Only the first size slots of array hold elements; the rest is
 * spare capacity.
 */
public final class LongArrayList extends AbstractProtobufList<Long> implements Internal.LongList, RandomAccess, PrimitiveCollection {
    public static final LongArrayList EMPTY_LIST;
    public long[] array;
    public int size;

    static {
        // Shared zero-length instance. It is made immutable here, during class initialization, so
        // no caller ever sees it mutable.
        LongArrayList longArrayList = new LongArrayList(new long[0], 0);
        EMPTY_LIST = longArrayList;
        longArrayList.makeImmutable();
    }

    public LongArrayList() {
        // Starts with 10 slots of capacity and no elements.
        this(new long[10], 0);
    }

    /**
     * Takes the array as is, without copying. The caller must keep size within elements.length.
     */
    public LongArrayList(long[] elements, int i) {
        this.array = elements;
        this.size = i;
    }

    @Override
    public void removeRange(int i, int i2) {
        ensureIsMutable();
        // Only an inverted range is rejected here. Other out-of-range indices fail inside
        // System.arraycopy.
        if (i2 < i) {
            throw new IndexOutOfBoundsException("toIndex < fromIndex");
        }
        long[] elements = this.array;
        // Shifts the tail down over the removed range. Slots past the new size keep stale values.
        System.arraycopy(elements, i2, elements, i, this.size - i2);
        this.size -= i2 - i;
        this.modCount++;
    }

    @Override
    public boolean addAll(Collection<? extends Long> collection) {
        ensureIsMutable();
        Internal.checkNotNull(collection);
        if (!(collection instanceof LongArrayList)) {
            return super.addAll(collection);
        }
        LongArrayList longArrayList = (LongArrayList) collection;
        int i = longArrayList.size;
        if (i == 0) {
            return false;
        }
        int i2 = this.size;
        // Guards against int overflow of the combined size. An overflowing total is reported as
        // OutOfMemoryError.
        if (Integer.MAX_VALUE - i2 >= i) {
            i2 += i;
            long[] elements = this.array;
            // Grows to exactly the combined size, with no spare room.
            if (i2 > elements.length) {
                this.array = Arrays.copyOf(elements, i2);
            }
            System.arraycopy(longArrayList.array, 0, this.array, this.size, longArrayList.size);
            this.size = i2;
            this.modCount++;
            return true;
        }
        throw new OutOfMemoryError();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Other list types fall back to the element-wise comparison of the superclass.
        if (!(obj instanceof LongArrayList)) {
            return super.equals(obj);
        }
        LongArrayList longArrayList = (LongArrayList) obj;
        if (this.size != longArrayList.size) {
            return false;
        }
        long[] elements = longArrayList.array;
        for (int i = 0; i < this.size; i++) {
            if (this.array[i] != elements[i]) {
                return false;
            }
        }
        return true;
    }

    public final void insertLong(int i, long value) {
        ensureIsMutable();
        if (i >= 0) {
            int i2 = this.size;
            if (i <= i2) {
                long[] elements = this.array;
                if (i2 < elements.length) {
                    System.arraycopy(elements, i, elements, i + 1, i2 - i);
                } else {
                    // The array is full, so it grows by half plus one (10 becomes 16, 0 becomes
                    // 1). The copies leave a gap at i in one pass.
                    long[] grown = new long[(((i2 * 3) / 2) + 1)];
                    System.arraycopy(elements, 0, grown, 0, i);
                    System.arraycopy(this.array, i, grown, i + 1, this.size - i);
                    this.array = grown;
                }
                this.array[i] = value;
                this.size++;
                this.modCount++;
                return;
            }
        }
        throw new IndexOutOfBoundsException(makeOutOfBoundsMsg(i));
    }

    @Override
    public int hashCode() {
        // An empty list hashes to 1.
        int i = 1;
        for (int i2 = 0; i2 < this.size; i2++) {
            i = (i * 31) + Internal.hashLong(this.array[i2]);
        }
        return i;
    }

    public void addLong(long value) {
        ensureIsMutable();
        long[] elements = this.array;
        int i = this.size;
        if (i == elements.length) {
            // Same growth rule as insertLong: 10 slots become 16.
            long[] grown = new long[(((i * 3) / 2) + 1)];
            System.arraycopy(elements, 0, grown, 0, i);
            this.array = grown;
        }
        elements = this.array;
        i = this.size;
        this.size = i + 1;
        elements[i] = value;
    }

    public final void checkIndex(int i) {
        if (i < 0 || i >= this.size) {
            throw new IndexOutOfBoundsException(makeOutOfBoundsMsg(i));
        }
    }

    public long getLong(int i) {
        checkIndex(i);
        return this.array[i];
    }

    @Override
    public Internal.LongList mutableCopyWithCapacity(int i) {
        // The requested capacity must be at least size. The copy owns a new array, so changes to
        // either list do not reach the other.
        if (i >= this.size) {
            return new LongArrayList(Arrays.copyOf(this.array, i), this.size);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Long remove(int i) {
        ensureIsMutable();
        checkIndex(i);
        long[] elements = this.array;
        long value = elements[i];
        int i2 = this.size;
        // Removing the last element needs no shift.
        if (i < i2 - 1) {
            System.arraycopy(elements, i + 1, elements, i, (i2 - i) - 1);
        }
        this.size--;
        this.modCount++;
        return Long.valueOf(value);
    }

    @Override
    public boolean remove(Object obj) {
        ensureIsMutable();
        for (int i = 0; i < this.size; i++) {
            // Each element is boxed to Long before equals, so an Integer with the same value never
            // matches. A null obj throws NullPointerException.
            if (obj.equals(this.array[i])) {
                long[] elements = this.array;
                System.arraycopy(elements, i + 1, elements, i, (this.size - i) - 1);
                this.size--;
                this.modCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Replacing a value is not a structural change, so modCount is left alone.
     */
    public long setLong(int i, long value) {
        ensureIsMutable();
        checkIndex(i);
        long previous = this.array[i];
        this.array[i] = value;
        return previous;
    }

    public final String makeOutOfBoundsMsg(int i) {
        return "Index:" + i + ", Size:" + this.size;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void add(int i, Long value) {
        // A null value throws NullPointerException on unboxing.
        insertLong(i, value.longValue());
    }

    @Override
    public boolean add(Long value) {
        addLong(value.longValue());
        return true;
    }

    @Override
    public Long get(int i) {
        return Long.valueOf(getLong(i));
    }

    @Override
    public Long set(int i, Long value) {
        return Long.valueOf(setLong(i, value.longValue()));
    }
}
