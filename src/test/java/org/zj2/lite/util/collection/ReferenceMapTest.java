/*
 * Checks that ReferenceMap works as a full Map whose key hashing and key equality come from two
 * supplied functions, with entries kept in insertion order. The first test drives put, get,
 * iteration, Entry.setValue and Iterator.remove against one case-insensitive map. The second test
 * uses the no-argument constructor and checks that a null key can be stored and removed.
 */
package org.zj2.lite.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReferenceMapTest {

    @Test
    void customKeyHashAndEqualityInInsertionOrder() {
        // Both functions work on the lower-cased or case-ignoring text of the key, so "K0" and
        // "k0" land on the same entry; equality also rejects null on either side.
        Map<String, Integer> map = new ReferenceMap<>(k -> k.toString().toLowerCase().hashCode(),
                (a, b) -> a != null && b != null && a.toString().equalsIgnoreCase(b.toString()));
        for (int i = 0; i < 40; i++) {
            map.put("K" + i, i);
        }
        // "k0" matches the stored "K0", so put replaces the value and returns the old 0, the size
        // stays 40, and the stored key stays "K0", as the iterator shows below.
        assertEquals(0, map.put("k0", 100));
        assertEquals(100, map.get("K0"));
        assertEquals(40, map.size());
        assertTrue(map.containsKey("k39"));
        assertFalse(map.containsKey("k40"));

        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        Map.Entry<String, Integer> first = it.next();
        assertEquals("K0", first.getKey());
        assertEquals(100, first.setValue(0));
        assertEquals(0, map.get("k0"));
        for (int i = 1; it.hasNext(); i++) {
            assertEquals("K" + i, it.next().getKey());
            // Removing through the iterator from K3 onward drops 37 entries, leaving K0, K1 and K2
            // in their original order.
            if (i > 2) {
                it.remove();
            }
        }
        assertEquals(List.of("K0", "K1", "K2"), new ArrayList<>(map.keySet()));
        assertEquals(Map.of("K0", 0, "K1", 1, "K2", 2), Map.copyOf(map));
        assertEquals(1, map.remove("k1"));
        // Two-argument remove only acts when the value matches too; K2 maps to 2, not 5, so
        // nothing is removed.
        assertFalse(map.remove("K2", 5));
        map.clear();
        assertTrue(map.isEmpty());
    }

    @Test
    void holdsNullKeyWithDefaultHash() {
        ReferenceMap<String, String> map = new ReferenceMap<>();
        map.put(null, "n");
        map.put("a", "A");
        assertEquals("n", map.get(null));
        assertEquals("A", map.get("a"));
        assertEquals("n", map.remove(null));
        assertFalse(map.containsKey(null));
    }
}
