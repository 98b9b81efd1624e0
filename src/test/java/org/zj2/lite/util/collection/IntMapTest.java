/*
 * Tests IntMap, an int-keyed map that keeps insertion order, through Map-style operations, growth
 * with many keys, and removal through iterators.
 */
package org.zj2.lite.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntMapTest {

    @Test
    void mapOperationsKeepInsertionOrder() {
        IntMap<String> map = new IntMap<>();
        assertNull(map.put(3, "c"));
        map.put(-1, "a");
        map.put(2, "b");
        assertEquals("c", map.put(3, "C"));
        assertEquals("a", map.putIfAbsent(-1, "x"));
        assertNull(map.putIfAbsent(5, "e"));
        // Replacing a missing key returns null and does not insert it.
        assertNull(map.replace(9, "z"));
        assertFalse(map.containsKey(9));
        assertTrue(map.replace(2, "b", "B"));
        assertFalse(map.replace(2, "b", "x"));
        assertEquals("C!", map.computeIfPresent(3, (k, v) -> v + "!"));
        assertNull(map.computeIfPresent(8, (k, v) -> "never"));
        assertEquals("n", map.computeIfAbsent(7, k -> "n"));
        assertEquals("n", map.computeIfAbsent(7, k -> "other"));
        assertEquals("B+", map.merge(2, "+", String::concat));
        assertEquals("m", map.merge(6, "m", String::concat));
        // A null from the compute function removes key 5, just as the null from merge removes key
        // 6 below.
        assertNull(map.compute(5, (k, v) -> null));
        assertNull(map.merge(6, "m", (a, b) -> null));
        assertTrue(map.remove(-1, "a"));
        assertFalse(map.remove(7, "x"));
        assertEquals("n", map.remove(7));

        // The keys went in as 3, -1, 2, 5, 7, 6. After the removals, 3 and 2 remain in that order;
        // overwriting 3 kept its first place.
        assertEquals(List.of(3, 2), new ArrayList<>(map.keySet()));
        assertEquals(List.of("C!", "B+"), new ArrayList<>(map.values()));
        // A Long object key is matched by its numeric value against int key 3.
        assertEquals("C!", map.get((Object) 3L));
        assertTrue(map.containsValue("B+"));
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> sb.append(k).append('=').append(v).append(';'));
        assertEquals("3=C!;2=B+;", sb.toString());
    }

    @Test
    void growsPastItsThresholdAndClears() {
        IntMap<Integer> map = new IntMap<>();
        for (int i = 0; i < 1000; i++) {
            // Keys i * 16 all share their low four bits, and the table must grow past 16 slots to
            // hold 1000 of them.
            map.put(i * 16, i);
        }
        assertEquals(1000, map.size());
        assertTrue(map.table.length > 16);
        for (int i = 0; i < 1000; i++) {
            assertEquals(i, map.get(i * 16));
        }
        Iterator<Integer> keys = map.keySet().iterator();
        // The keys come back in insertion order; removing every even position drops 0, 32, 64 and
        // so on, leaving 500.
        for (int i = 0; keys.hasNext(); i++) {
            assertEquals(i * 16, keys.next());
            if (i % 2 == 0) {
                keys.remove();
            }
        }
        assertEquals(500, map.size());
        assertNull(map.get(0));
        assertEquals(1, map.get(16));
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get(16));
        assertFalse(map.entrySet().iterator().hasNext());
    }
}
