/*
 * Tests LongMap with keys outside the int range, keeping insertion order, and with keys that all
 * hash alike, as the test notes, through growth, removal and clearing.
 */
package org.zj2.lite.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LongMapTest {
    /**
     * 2^40 does not fit in an int, so these keys need the full long width.
     */
    private static final long BIG = 1L << 40;

    @Test
    void mapOperationsKeepInsertionOrder() {
        // Starts small, with 4, and must grow as keys arrive.
        LongMap<String> map = new LongMap<>(4);
        assertNull(map.put(BIG, "a"));
        assertNull(map.put(-BIG, "b"));
        assertEquals("a", map.put(BIG, "A"));
        assertEquals("b", map.putIfAbsent(-BIG, "x"));
        assertTrue(map.replace(-BIG, "b", "B"));
        // "A" + 1 gives "A1".
        assertEquals("A1", map.compute(BIG, (k, v) -> v + 1));
        assertEquals("c", map.computeIfAbsent(3L, k -> "c"));
        assertEquals("c+", map.merge(3L, "+", String::concat));
        assertEquals("B", map.replace(-BIG, "B2"));
        assertTrue(map.remove(BIG, "A1"));
        // BIG was removed, so -BIG and 3 remain in the order they were inserted.
        assertEquals(List.of(-BIG, 3L), new ArrayList<>(map.keySet()));
        // An Integer 3 still finds the long key 3.
        assertEquals("c+", map.get((Object) 3));
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> sb.append(k).append('=').append(v).append(';'));
        assertEquals(-BIG + "=B2;3=c+;", sb.toString());
    }

    @Test
    void collidingKeysGrowAndClear() {
        LongMap<Integer> map = new LongMap<>();
        // (i << 32 | i) all hash to 0
        for (int i = 0; i < 300; i++) {
            map.put((long) i << 32 | i, i);
        }
        assertEquals(300, map.size());
        // The table grew beyond 16 even though every key collides.
        assertTrue(map.table.length > 16);
        for (int i = 0; i < 300; i++) {
            assertEquals(i, map.get((long) i << 32 | i));
        }
        // remove returns the removed value, leaving 299 values.
        assertEquals(299, map.remove(299L << 32 | 299));
        assertEquals(299, map.values().size());
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get(1L << 32 | 1));
    }
}
