/*
 * Maps short keys to objects with two parallel arrays kept sorted by key, so lookups search only
 * the first size entries. put grows both arrays together before inserting, then replaces, shifts
 * in or appends; remove shifts the tail left.
 */
package unnamed;

public final class ShortSortedMap {

    private short[] keys;
    private Object[] values;
    public int size;

    public ShortSortedMap(int initialCapacity) {
        // A non-positive capacity falls back to 10; with 0 the doubling in put would leave the
        // arrays empty.
        if (initialCapacity <= 0)
            initialCapacity = 10;
        allocate(initialCapacity);
    }

    public ShortSortedMap() {
        allocate(10);
    }

    private void allocate(int capacity) {
        keys = new short[capacity];
        values = new Object[capacity];
        size = 0;
    }

    /**
     * Searches the whole array, so arr must be ascending over its full length.
     */
    public static int indexOf(short[] arr, short value) {
        return binarySearch(arr, arr.length, value);
    }

    /**
     * Each pass checks both ends and the middle, then narrows. If the middle is larger the range
     * becomes fwdPos+1 to mid-1, otherwise mid+1 to bwdPos-1; -1 means absent.
     */
    private static int binarySearch(short[] array, int size, short value) {
        int fwdPos = 0, bwdPos = size - 1;
        while (fwdPos <= bwdPos) {
            if (array[fwdPos] == value)
                return fwdPos;
            if (array[bwdPos] == value)
                return bwdPos;
            int mid = (fwdPos + bwdPos) >> 1;
            if (array[mid] == value)
                return mid;
            if (array[mid] > value) {
                fwdPos++;
                bwdPos = mid - 1;
            } else {
                fwdPos = mid + 1;
                bwdPos--;
            }
        }
        return -1;
    }

    public final void put(short key, Object value) {
        if (size >= keys.length) {
            int grown = keys.length << 1;
            short[] newKeys = new short[grown];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            Object[] newValues = new Object[grown];
            System.arraycopy(values, 0, newValues, 0, values.length);
            keys = newKeys;
            values = newValues;
        }
        if (size == 0) {
            keys[0] = key;
            values[0] = value;
            size++;
            return;
        }
        int pos;
        if ((pos = binarySearch(keys, size, key)) >= 0) {
            values[pos] = value;
            return;
        }
        // Not found, so the slot is the first larger key. E.g. keys 3, 7, 9 and key 5 give pos 1:
        // 7 and 9 shift to slots 2 and 3, and 5 goes in slot 1. With no larger key the entry is
        // appended.
        pos = -1;
        for (int i = 0; i < size; i++) {
            if (keys[i] > key) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            for (int i = size - 1; i >= pos; i--) {
                keys[i + 1] = keys[i];
                values[i + 1] = values[i];
            }
            keys[pos] = key;
            values[pos] = value;
            size++;
            return;
        }
        keys[size] = key;
        values[size] = value;
        size++;
    }

    public final Object get(short key) {
        int index;
        if ((index = binarySearch(keys, size, key)) < 0)
            return null;
        return values[index];
    }

    public final void remove(short key) {
        int index;
        if ((index = binarySearch(keys, size, key)) < 0)
            return;
        for (int i = index; i < size - 1; i++) {
            keys[i] = keys[i + 1];
            values[i] = values[i + 1];
        }
        // The freed value slot is nulled so the map keeps no reference to it; the stale key is
        // left, as it lies beyond size.
        values[size - 1] = null;
        size--;
    }

    public final short keyAt(int index) {
        return keys[index];
    }

    public final Object valueAt(int index) {
        return values[index];
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            values[i] = null;
            keys[i] = 0;
        }
        size = 0;
    }
}
