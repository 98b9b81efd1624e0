/*
 * Hash map from primitive long keys to object values that also keeps insertion order. Each node
 * sits in two structures: a singly linked bucket chain through tableNext in an array indexed by
 * masking the hash, and a doubly linked list from header to tail that iteration, containsValue and
 * the views walk. All write methods funnel into execute with a MapOpCmd that turns the old value
 * into the new one, where null means remove or skip, so these methods never store null. The table
 * is allocated lazily and doubles once size passes resizeThreshold; the views read the same nodes
 * live.
 */
package org.zj2.lite.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zj2.lite.common.data.LongKeyValue;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.common.util.function.LongBeanConsumer;
import org.zj2.lite.common.util.function.LongBeanFunction;

/**
 * @description kv-map
 */
@SuppressWarnings("ALL")
public class LongMap<V> {
    /**
     * Upper bound for the table length (2^24); both resize0 overloads return without growing once
     * the table is this long, so buckets just get longer beyond it.
     */
    private static final int MAXIMUM_CAPACITY = 16777216;

    /**
     * Table length used when the first value is stored into a map built without a positive
     * capacity; its threshold is (16 >>> 2) * 3 = 12.
     */
    private static final int DEFAULT_CAPACITY = 16;

    /**
     * 头元素
     */
    protected MapNode header;

    /**
     * 尾元素
     */
    protected MapNode tail;

    /**
     * 元素的数量
     */
    protected int size;

    /**
     * 扩容阈值
     */
    protected int resizeThreshold;

    /**
     * hash表
     */
    protected MapNode[] table;

    /**
     * Keys
     */
    protected MapKeys keys;

    /**
     * Values
     */
    protected MapValues values;

    /**
     * Entries
     */
    protected MapEntries entries;

    /**
     * Leaves table null so no array exists until execute first stores a value.
     */
    public LongMap() {
        this(0);
    }

    /**
     * A non-positive capacity also leaves the table lazy; a positive one is sized through
     * ceilPower2, capped at MAXIMUM_CAPACITY, and gets a threshold of three quarters of the
     * length, e.g. 16 gives 12.
     */
    public LongMap(int initializeCapacity) {
        if (initializeCapacity > 0) {
            table = new MapNode[Math.min(NumUtil.plus.ceilPower2(initializeCapacity), MAXIMUM_CAPACITY)];
            this.resizeThreshold = (table.length >>> 2) * 3;
        }
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Both overloads rely on stored values never being null, so a null from get means the key is
     * absent; keys that are not a Number are never found.
     */
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    public boolean containsKey(long key) {
        return get(key) != null;
    }

    /**
     * Linear scan in insertion order with Objects.equals, so cost grows with size.
     */
    public boolean containsValue(Object value) {
        for (MapNode node = this.header; node != null; node = node.next) {
            if (Objects.equals(node.getValue(), value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Visits entries in insertion order; the raw cast passes each node's key and value without
     * generic checks.
     */
    public void forEach(LongBeanConsumer<? super V> action) {
        for (MapNode node = this.header; node != null; node = node.next) {
            ((LongBeanConsumer) action).accept(node.getKey(), node.getValue());
        }
    }

    /**
     * Any Number is narrowed with longValue, so Integer 7 and Double 7.9 both look up key 7; other
     * types return null.
     */
    public V get(Object key) {
        return key instanceof Number ? get(((Number) key).longValue()) : null;
    }

    public V get(long key) {
        MapNode node = getNode(key);
        return node == null ? null : (V) node.getValue();
    }

    /**
     * Each command returns the value execute should store, null meaning remove or insert nothing;
     * unless result is overridden, the caller receives the previous value.
     */
    private static final MapOpCmd PUT_CMD = (func, key, oldValue, value0, value1) -> value0;

    /**
     * Returns the previous value or null; putting null removes the key, since execute treats a
     * null new value as removal.
     */
    public V put(long key, V value) {
        return (V) execute(PUT_CMD, key, value, null, null);
    }

    /**
     * An existing value is kept untouched and returned; after an insert the call returns null.
     */
    private static final MapOpCmd PUT_IF_ABSENT_CMD = (func, key, oldValue, value0, value1) -> oldValue == null ? value0 : oldValue;

    public V putIfAbsent(long key, V value) {
        return (V) execute(PUT_IF_ABSENT_CMD, key, value, null, null);
    }

    private static final MapOpCmd REMOVE_CMD = (func, key, oldValue, value0, value1) -> null;

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public V remove(long key) {
        return (V) execute(REMOVE_CMD, key, null, null, null);
    }

    private static final MapOpCmd REMOVE_IF_CMD = (func, key, oldValue, value0, value1) -> Objects.equals(oldValue, value0) ? null : oldValue;

    /**
     * The command drops the entry only when its value equals the given one; the boolean then
     * follows from the returned old value, e.g. old "a" with "a" removes and gives true, old "a"
     * with "b" keeps it and gives false.
     */
    public boolean remove(long key, Object value) {
        Object old = execute(REMOVE_IF_CMD, key, value, null, null);
        return old != null && Objects.equals(old, value);
    }

    /**
     * For an absent key the command yields null, which execute turns into a removal that finds
     * nothing, so replace never inserts.
     */
    private static final MapOpCmd REPLACE_CMD = (func, key, oldValue, value0, value1) -> oldValue == null ? null : value0;

    public V replace(long key, V value) {
        return (V) execute(REPLACE_CMD, key, value, null, null);
    }

    /**
     * value0 carries the expected value and value1 the replacement; a null replacement removes the
     * entry.
     */
    private static final MapOpCmd REPLACE_IF_CMD = (func, key, oldValue, value0, value1) -> oldValue != null && Objects.equals(oldValue, value0) ? value1 : oldValue;

    /**
     * True only when a present value matched oldValue and was swapped for newValue.
     */
    public boolean replace(long key, V oldValue, V newValue) {
        Object old = execute(REPLACE_IF_CMD, key, oldValue, newValue, null);
        return old != null && Objects.equals(old, oldValue);
    }

    /**
     * result is overridden so the caller gets the value now mapped, whether found or just
     * computed; a null from the function inserts nothing.
     */
    private static final MapOpCmd COMPUTE_IF_ABSENT_CMD = new MapOpCmd() {
        @Override
        public Object execute(Object func, long key, Object oldValue, Object value0, Object value1) {
            return oldValue == null ? ((LongFunction) func).apply(key) : oldValue;
        }

        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };

    public V computeIfAbsent(long key, @NotNull LongFunction<? extends V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);

        return (V) execute(COMPUTE_IF_ABSENT_CMD, key, null, null, mappingFunction);
    }

    /**
     * Runs the function only for a present key; a null from it removes the entry, and the caller
     * receives the new value.
     */
    private static final MapOpCmd COMPUTE_IF_PRESENT_CMD = new MapOpCmd() {
        @Override
        public Object execute(Object func, long key, Object oldValue, Object value0, Object value1) {
            return oldValue == null ? null : ((LongBeanFunction) func).apply(key, oldValue);
        }

        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };

    public V computeIfPresent(long key, @NotNull LongBeanFunction<? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);

        return (V) execute(COMPUTE_IF_PRESENT_CMD, key, null, null, remappingFunction);
    }

    /**
     * The function always runs, with null as the old value for an absent key; a null result
     * removes, anything else is stored and returned.
     */
    private static final MapOpCmd COMPUTE_CMD = new MapOpCmd() {
        @Override
        public Object execute(Object func, long key, Object oldValue, Object value0, Object value1) {
            return ((LongBeanFunction) func).apply(key, oldValue);
        }

        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };

    public V compute(long key, @NotNull LongBeanFunction<? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);

        return (V) execute(COMPUTE_CMD, key, null, null, remappingFunction);
    }

    /**
     * With no old value the given value is stored as is, and a null given value keeps the old one,
     * so the function runs only when both are non-null; a null result removes the entry.
     */
    private static final MapOpCmd MERGE_CMD = new MapOpCmd() {
        @Override
        public Object execute(Object func, long key, Object oldValue, Object value0, Object value1) {
            if (oldValue == null) {
                return value0;
            } else if (value0 == null) {
                return oldValue;
            }

            return ((BiFunction) func).apply(oldValue, value0);
        }

        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };

    public V merge(long key, @Nullable V value, @NotNull BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);

        return (V) execute(MERGE_CMD, key, value, null, remappingFunction);
    }

    /**
     * Null or empty maps are ignored; each entry goes through put, so null values delete their
     * keys.
     */
    public void putAll(@Nullable Map<Long, ? extends V> m) {
        if (m == null || m.size() <= 0) {
            return;
        }

        for (Map.Entry<Long, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The table keeps its length and resizeThreshold keeps its value; only buckets, size and the
     * insertion list are reset.
     */
    public void clear() {
        CollUtil.arrayFillNull(this.table);
        size = 0;
        header = null;
        tail = null;
    }

    /**
     * Each view is created once and cached; it reads this map directly, so later changes show
     * through it.
     */
    public Set<Long> keySet() {
        if (keys == null) {
            keys = new MapKeys(this);
        }

        return keys;
    }

    public Collection<V> values() {
        if (values == null) {
            values = new MapValues(this);
        }

        return values;
    }

    public Set<LongKeyValue<V>> entrySet() {
        if (entries == null) {
            entries = new MapEntries(this);
        }

        return entries;
    }

    /**
     * Masks the hash with length - 1 to pick the bucket, then walks its tableNext chain comparing
     * primitive keys.
     */
    protected MapNode getNode(long key) {
        MapNode[] localTab = table;
        if (localTab == null) {
            return null;
        }

        int keyHash = keyHash(key);
        int index = keyHash & (localTab.length - 1);

        MapNode node = localTab[index];
        while (node != null && node.getKey() != key) {
            node = node.tableNext;
        }

        return node;
    }

    /**
     * 扩容减少resize次数
     */
    public void ensureCapacity(int capacity) {
        // Non-positive requests do nothing.
        if (capacity < 1) {
            return;
        }

        // 预期容量最大阈值
        int newCapacity = (capacity / 3 << 2) + 3;

        // newCapacity above scales capacity by four thirds, rounding down on the division, plus 3,
        // so a three-quarter load still fits it: 100 gives 100 / 3 = 33, 33 << 2 = 132, plus 3 =
        // 135. A missing table is created at that size; an existing one grows only when shorter.
        MapNode[] localTab = this.table;
        if (localTab == null) {
            table = new MapNode[Math.min(NumUtil.plus.ceilPower2(newCapacity), MAXIMUM_CAPACITY)];
            resizeThreshold = (table.length >>> 2) * 3;
        } else if (localTab.length < newCapacity) {
            resize0(localTab, newCapacity);
        }
    }

    /**
     * Single path for every write: find the node and its bucket predecessor, ask opCmd for the new
     * value, then remove, insert, overwrite or leave the node, and let opCmd.result pick the
     * return value. opFunc is the caller's function, handed to the command as func.
     */
    protected Object execute(MapOpCmd opCmd, long key, Object value0, Object value1, Object opFunc) {
        int keyHash = keyHash(key);
        Object newValue;

        MapNode[] localTab = table;
        // With no table the old value must be null; the array is created only when something will
        // be stored, so removals and null results on an empty map allocate nothing.
        if (localTab == null) {
            newValue = opCmd.execute(opFunc, key, null, value0, value1);
            if (newValue != null) {
                table = localTab = new MapNode[DEFAULT_CAPACITY];
                resizeThreshold = (DEFAULT_CAPACITY >>> 2) * 3;
                addMapNode(localTab, keyHash & (DEFAULT_CAPACITY - 1), new MapNode(key, newValue));
            }

            return opCmd.result(null, newValue);
        }

        int index = keyHash & (localTab.length - 1);
        MapNode node = localTab[index];
        MapNode prev = null;
        // prev tracks the chain predecessor so the singly linked bucket can be unlinked without a
        // second walk.
        while (node != null && node.getKey() != key) {
            prev = node;
            node = node.tableNext;
        }

        Object oldValue = node == null ? null : node.getValue();
        newValue = opCmd.execute(opFunc, key, oldValue, value0, value1);
        // Null means the key must end up absent; removeMapNode does nothing when node is null,
        // which covers keys that were never there.
        if (newValue == null) {
            removeMapNode(localTab, index, prev, node);
            return opCmd.result(oldValue, null);
        }

        if (node == null) {
            // Size is checked after insertion, so the node just added is rehashed with the rest.
            int newSize = addMapNode(localTab, index, new MapNode(key, newValue));
            resize(localTab, newSize);
            return opCmd.result(null, newValue);
        }

        // Reference comparison: storing the identical object again is skipped.
        if (newValue != oldValue) {
            node.setValue(newValue);
            return opCmd.result(oldValue, newValue);
        }

        // Reached only when the command returned the old object itself; for every command here
        // result would give that same object, so it is returned directly.
        return oldValue;
    }

    /**
     * @return 新的size
     */
    private int addMapNode(MapNode[] localTab, int index, MapNode node) {
        // New nodes go to the head of their bucket but to the tail of the insertion list, which
        // fixes iteration order to insertion order.
        node.tableNext = localTab[index];
        localTab[index] = node;

        // An empty list has a null tail, so the node becomes both header and tail.
        if (this.tail == null) {
            this.header = node;
        } else {
            node.prev = tail;
            tail.next = node;
        }
        this.tail = node;

        return ++this.size;
    }

    /**
     * @return 新的size
     */
    private int removeMapNode(MapNode[] localTab, int index, MapNode prev, MapNode node) {
        // Unlinks from both structures: the bucket through prev or the table slot, and the
        // insertion list through the node's own prev and next, moving header or tail when the node
        // sits at an end.
        if (node == null) {
            return this.size;
        }

        if (prev == null) {
            localTab[index] = node.tableNext;
        } else {
            prev.tableNext = node.tableNext;
        }

        if (node.prev == null) {
            header = node.next;
        } else {
            node.prev.next = node.next;
        }

        if (node.next == null) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }

        return --size;
    }

    /**
     * Used by iterator removal, which holds only the node: it recomputes the bucket and searches
     * by identity, so null or a node no longer in the table leaves the map unchanged.
     */
    private void removeMapNode(MapNode node) {
        if (node == null) {
            return;
        }

        MapNode[] localTab = this.table;
        if (localTab == null) {
            return;
        }

        int idx = keyHash(node.getKey()) & (localTab.length - 1);
        MapNode n = localTab[idx];
        MapNode prev = null;
        while (n != null && n != node) {
            prev = n;
            n = n.tableNext;
        }

        removeMapNode(localTab, idx, prev, n);
    }

    /**
     * Doubles once size exceeds the threshold, e.g. a 16-slot table with threshold 12 grows on the
     * 13th key.
     */
    private void resize(MapNode[] localTab, int size) {
        if (size > this.resizeThreshold) {
            resize0(localTab);
        }
    }

    /**
     * Grows to an arbitrary size by rehashing every node into a fresh array; a target of exactly
     * double goes to the cheaper splitting overload. A table already at MAXIMUM_CAPACITY is left
     * as is.
     */
    private void resize0(MapNode[] localTab, int newCapacity) {
        int oldCapacity = localTab.length;
        if (oldCapacity >= MAXIMUM_CAPACITY) {
            return;
        }

        newCapacity = NumUtil.plus.ceilPower2(newCapacity);
        if (newCapacity == (oldCapacity << 1)) {
            resize0(localTab);
            return;
        }

        MapNode[] newTab = new MapNode[newCapacity];
        int mask = newCapacity - 1;
        for (MapNode mapNode : localTab) {
            MapNode node = mapNode;
            if (node != null) {
                MapNode next;
                do {
                    next = node.tableNext;

                    // Each node is pushed onto the head of its new bucket, so chain order may
                    // flip; lookups depend only on bucket membership.
                    int index = keyHash(node.getKey()) & mask;
                    node.tableNext = newTab[index];
                    newTab[index] = node;
                    node = next;
                } while (node != null);
            }
        }

        this.table = newTab;
        this.resizeThreshold = (newCapacity >>> 1) * 3;
    }


    /**
     * Doubling splits each bucket instead of rehashing: the new mask adds exactly the oldCapacity
     * bit, so a node stays at index i or moves to i + oldCapacity.
     */
    private void resize0(MapNode[] localTab) {
        int oldCapacity = localTab.length;
        if (oldCapacity >= MAXIMUM_CAPACITY) {
            return;
        }

        int newCapacity = oldCapacity << 1;
        MapNode[] newTab = new MapNode[newCapacity];
        for (int i = 0; i < oldCapacity; i++) {
            MapNode e = localTab[i];
            if (e != null) {
                MapNode loHead = null;
                MapNode loTail = null;
                MapNode hiHead = null;
                MapNode hiTail = null;
                MapNode next;
                do {
                    next = e.tableNext;
                    // Example: oldCapacity 16 and hash 21; 21 & 16 = 16, so the node joins the hi
                    // list and lands at 5 + 16 = 21, matching 21 & 31.
                    if ((oldCapacity & keyHash(e.getKey())) == 0) {
                        if (loHead == null) {
                            loHead = e;
                        } else {
                            loTail.tableNext = e;
                        }

                        loTail = e;
                    } else {
                        if (hiHead == null) {
                            hiHead = e;
                        } else {
                            hiTail.tableNext = e;
                        }

                        hiTail = e;
                    }
                } while ((e = next) != null);
                // The tails are cut because they may still point at nodes that went to the other
                // list; appending at the tails keeps each chain's original order.
                if (loTail != null) {
                    loTail.tableNext = null;
                    newTab[i] = loHead;
                }
                if (hiTail != null) {
                    hiTail.tableNext = null;
                    newTab[i + oldCapacity] = hiHead;
                }
            }
        }

        this.table = newTab;
        this.resizeThreshold = (newCapacity >>> 1) * 3;
    }

    /**
     * Long.hashCode XORs the high 32 bits into the low ones, so keys that differ only in their
     * high half can still land in different buckets.
     */
    private int keyHash(long key) {
        return Long.hashCode(key);
    }


    /**
     * Node with two link sets: prev and next for insertion order, tableNext for the bucket chain.
     * The entry view and its iterator hand out these nodes themselves, not copies.
     */
    protected static class MapNode<V> extends LongKeyValue<V> {
        private static final long serialVersionUID = -9007851373470601213L;

        protected MapNode<V> prev;

        protected MapNode<V> next;

        // hash数组链
        protected MapNode<V> tableNext;

        public MapNode(long key, V value) {
            super(key, value);
        }

        /**
         * Equal to any LongKeyValue with the same key and an Objects.equals value, which
         * MapEntries.contains relies on.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (this == obj) {
                return true;
            }

            if (obj instanceof LongKeyValue) {
                LongKeyValue entry = (LongKeyValue) obj;
                return this.key == entry.getKey() && Objects.equals(this.value, entry.getValue());
            }

            return false;
        }

        /**
         * Hashes only the key, which agrees with equals since equal entries share a key.
         */
        @Override
        public int hashCode() {
            return Long.hashCode(key);
        }
    }

    /**
     * @description MapCollection
     */
    protected static abstract class MapCollection<E> implements Collection<E> {
        /**
         * Backing map; views read it directly and copy nothing.
         */
        protected final LongMap map;

        protected MapCollection(LongMap map) {
            this.map = map;
        }

        public int size() {
            return this.map.size();
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        /**
         * Adding or removing through a view throws; changes go through the map itself or an
         * iterator's remove.
         */
        public boolean add(E o) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(@Nullable Collection<? extends E> c) {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(@Nullable Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(@Nullable Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        /**
         * A null or empty argument counts as contained; otherwise each element is checked with the
         * subclass's contains.
         */
        public boolean containsAll(@Nullable Collection<?> c) {
            if (c == null || c.isEmpty()) {
                return true;
            }

            for (Object e : c) {
                if (!contains(e)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Clearing a view clears the whole map.
         */
        public void clear() {
            (this.map).clear();
        }

        public Object[] toArray() {
            return this.toArray(new Object[size()]);
        }

        /**
         * A too-short array is replaced by one from CollUtil.newArray with the same component type
         * and size() slots; elements are written from index 0 in insertion order.
         */
        public <T> T[] toArray(@NotNull T[] a) {
            if (a.length < size()) {
                a = (T[]) CollUtil.newArray(a.getClass().getComponentType(), size());
            }

            int i = 0;
            MapNode e = this.map.header;
            while (e != null) {
                a[i] = (T) getElement(e);
                e = e.next;
                i++;
            }

            return a;
        }

        /**
         * Chooses what each node contributes: its key, its value or the node itself.
         */
        protected abstract E getElement(MapNode node);
    }

    /**
     * @description MapKeys
     */
    protected static class MapKeys extends MapCollection<Long> implements Set<Long> {
        protected MapKeys(LongMap map) {
            super(map);
        }

        @Override
        protected Long getElement(MapNode node) {
            return node.getKey();
        }

        @Override
        public boolean contains(Object o) {
            // Goes through containsKey(Object), so only Number elements can match.
            return this.map.containsKey(o);
        }

        @NotNull
        public Iterator<Long> iterator() {
            return new KeyIterator(map);
        }
    }

    /**
     * @description MapValues
     */
    protected static class MapValues<E> extends MapCollection<E> {
        protected MapValues(LongMap map) {
            super(map);
        }

        @Override
        protected E getElement(MapNode n) {
            return (E) n.getValue();
        }

        @Override
        public boolean contains(Object o) {
            // Linear scan through containsValue.
            return this.map.containsValue(o);
        }

        @NotNull
        public Iterator<E> iterator() {
            return new ValueIterator(this.map);
        }
    }

    /**
     * @description MapEntries
     */
    protected static class MapEntries<V> extends MapCollection<LongKeyValue<V>> implements Set<LongKeyValue<V>> {
        protected MapEntries(LongMap map) {
            super(map);
        }

        protected LongKeyValue<V> getElement(MapNode n) {
            return n;
        }

        /**
         * Objects that are not a LongKeyValue never match; otherwise each node is compared with
         * MapNode.equals, a linear scan rather than a hash lookup.
         */
        public boolean contains(Object o) {
            if (!(o instanceof LongKeyValue)) return false;

            MapNode node = this.map.header;
            while (node != null) {
                if (node.equals(o)) {
                    return true;
                }

                node = node.next;
            }

            return false;
        }

        @NotNull
        public Iterator<LongKeyValue<V>> iterator() {
            return new EntryIterator(this.map);
        }
    }

    /**
     * @description MapIterator
     */

    protected static abstract class MapIterator<E> implements Iterator<E> {
        private final LongMap map;
        /**
         * node is the next one to return and prev the one last returned, which remove deletes.
         */
        private MapNode node;
        private MapNode prev;

        protected MapIterator(LongMap map) {
            this.map = map;
            // Starts from the insertion list head as it is at construction; no modification count
            // is kept.
            this.node = map.header;
        }

        public boolean hasNext() {
            return this.node != null;
        }

        public E next() {
            MapNode n;
            if ((n = this.node) == null) {
                throw new NoSuchElementException();
            }

            prev = n;
            // Advancing before returning means removing n later does not change where iteration
            // continues.
            node = node.next;
            return getElement(n);
        }

        /**
         * prev is cleared after removal, so a second remove, or one before any next, passes null
         * and does nothing.
         */
        public void remove() {
            this.map.removeMapNode(prev);
            prev = null;
        }

        protected abstract E getElement(MapNode node);
    }

    /**
     * @description KeyIterator
     */
    protected static class KeyIterator extends MapIterator<Long> {
        protected KeyIterator(LongMap map) {
            super(map);
        }

        @Override
        protected Long getElement(MapNode node) {
            return node.getKey();
        }
    }

    /**
     * @description ValueIterator
     */
    protected static class ValueIterator<E> extends MapIterator<E> {
        protected ValueIterator(LongMap map) {
            super(map);
        }

        @Override
        protected E getElement(MapNode node) {
            return (E) node.getValue();
        }
    }

    /**
     * @description EntryIterator
     */
    protected static class EntryIterator<V> extends MapIterator<LongKeyValue<V>> {
        protected EntryIterator(LongMap map) {
            super(map);
        }

        @Override
        protected LongKeyValue<V> getElement(MapNode node) {
            return node;
        }
    }

    /**
     * execute maps the old value, null if absent, plus the caller's arguments to the value to
     * store, null meaning none; result picks what the public method returns, by default the old
     * value.
     */
    protected interface MapOpCmd {
        Object execute(Object func, long key, Object oldValue, Object value0, Object value1);

        default Object result(Object oldValue, Object newValue) {
            return oldValue;
        }
    }
}
