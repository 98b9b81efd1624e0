/*
 * Tests DynamicArray, a growable array that allows nulls and gaps. The first test covers adding,
 * adding at the front, setting past the end, removing, sorting, removing through the iterator,
 * polling and clearing. The second covers read-only views and the shared empty array.
 */
package org.zj2.lite.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class DynamicArrayTest {

    @Test
    void addsSetsRemovesSortsAndIterates() {
        // Starts with room for 2 and grows as values are added.
        DynamicArray<Integer> array = new DynamicArray<>(2);
        array.add(3);
        array.add(1);
        array.addFirst(2);
        array.set(1, 7);
        // With size 3, setting index 4 fills index 3 with null and grows the size to 5.
        array.set(4, 9);
        assertArrayEquals(new Object[]{2, 7, 1, null, 9}, array.toArray());
        // Reading past the end gives null instead of throwing.
        assertNull(array.get(5));

        // remove(null) drops the padded null, leaving [2, 7, 1, 9]; removeByIdx(0) then returns 2.
        assertTrue(array.remove(null));
        assertEquals(2, array.removeByIdx(0));
        // The size is now 3, so index 3 is out of range and gives null.
        assertNull(array.removeByIdx(3));
        array.add(4);
        array.sort();
        assertArrayEquals(new Integer[]{1, 4, 7, 9}, array.toArray(Integer.class));
        array.sort(Comparator.reverseOrder());
        assertArrayEquals(new Object[]{9, 7, 4, 1}, array.toArray());

        // Odd values are removed through the iterator, which leaves only 4.
        for (Iterator<Integer> it = array.iterator(); it.hasNext(); ) {
            if (it.next() % 2 == 1) {
                it.remove();
            }
        }
        assertArrayEquals(new Object[]{4}, array.toArray());

        for (int i = 0; i < 100; i++) {
            array.add(i);
        }
        // The one element left plus 100 new ones makes 101; poll removes and returns the last one,
        // 99.
        assertEquals(101, array.size());
        assertEquals(99, array.last());
        assertEquals(99, array.poll());
        array.set(101, -1);
        // Setting index 101 pads index 100, which must read null and not the polled 99.
        assertNull(array.get(100), "a polled element must not come back");
        array.clear();
        assertTrue(array.isEmpty());
        assertFalse(array.iterator().hasNext());
    }

    @Test
    void unmodifiableAndEmptyViewsRefuseChanges() {
        DynamicArray<String> array = new DynamicArray<>();
        array.add("a");
        // The view shares the source's contents, as the later add of "c" shows. Through the view,
        // adds and removes report false, removeByIdx gives null, set and clear change nothing, and
        // iterator removal throws.
        DynamicArray<String> view = array.unmodifiableArray();
        assertTrue(view.isUnmodifiable());
        assertFalse(view.add("b"));
        assertFalse(view.remove("a"));
        assertNull(view.removeByIdx(0));
        view.set(0, "x");
        view.clear();
        Iterator<String> it = view.iterator();
        assertEquals("a", it.next());
        assertThrows(UnsupportedOperationException.class, it::remove);

        array.add("c");
        assertArrayEquals(new Object[]{"a", "c"}, view.toArray());

        // The shared empty array refuses adds at either end and stays empty.
        DynamicArray<String> empty = DynamicArray.emptyArray();
        assertFalse(empty.add("a"));
        assertFalse(empty.addFirst("a"));
        assertTrue(empty.isEmpty());
        assertEquals(0, empty.toArray().length);
    }
}
