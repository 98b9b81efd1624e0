/*
 * Maps primitive int keys to non-null object values using a power-of-two bucket table whose chains
 * link through tableNext. A doubly linked header/tail list on the same nodes keeps insertion order
 * for iteration, toArray and containsValue. Every mutation funnels through execute: a stateless
 * MapOpCmd computes the new value from the old one, and execute then inserts, replaces or unlinks
 * the node. A null result always means removal, so null values are never stored. The key, value
 * and entry views and their iterators share the live map and walk the insertion list; through
 * them, only iterator removal and clear change the map.
 */
package org.zj2.lite.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zj2.lite.common.data.IntKeyValue;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.common.util.function.IntBeanConsumer;
import org.zj2.lite.common.util.function.IntBeanFunction;

public class IntMap<V> {

	/**
	 * Largest table length; once it is reached, both resize0 overloads return without growing, so
	 * chains simply lengthen.
	 */
	private static final int MAXIMUM_CAPACITY = 16777216;

	/**
	 * header and tail bound the insertion-order list linked through MapNode.prev/next, while table
	 * holds the hash chains; a node sits in both at once and must be unlinked from both.
	 */
	protected MapNode header, tail;
	/**
	 * After each insertion in execute, size is compared against resizeThreshold; exceeding it
	 * grows the table.
	 */
	protected int size, resizeThreshold;
	protected MapNode[] table;
	
	/**
	 * View objects created lazily by keySet, values and entrySet, then reused on later calls.
	 */
	protected MapKeys keys;
	protected MapValues values;
	protected MapEntries entries;
	
	public IntMap() {
		this(0);
	}
    /**
     * A non-positive capacity leaves table null, so the first storing operation in execute
     * allocates 16 slots. Otherwise the capacity is rounded by ceilPower2 and capped, and the
     * threshold is three quarters of the length: 16 slots give 12.
     */
    public IntMap(int initializeCapacity) {
    	if(initializeCapacity > 0) {
    		table = new MapNode[Math.min(NumUtil.plus.ceilPower2(initializeCapacity), MAXIMUM_CAPACITY)];
            resizeThreshold = (table.length >>> 2) * 3;
    	}
    }

    public int size() {
    	return size;
    }
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Only Number keys can match, through get(Object); because values are never null, a null
     * lookup result means the key is absent.
     */
    public boolean containsKey(Object key) {
        return get(key) != null;
    }
    public boolean containsKey(int key) {
        return get(key) != null;
    }
    /**
     * Linear scan in insertion order, comparing with Objects.equals.
     */
    public boolean containsValue(Object value) {
        for(MapNode node = header ;node != null ;node = node.next) {
            if(Objects.equals(node.getValue(), value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Visits entries in insertion order; action is cast to the raw type so it can receive the
     * node's key and value.
     */
    public void forEach(IntBeanConsumer<? super V> action) {
    	for(MapNode node = header ;node != null ;node = node.next) {
    		((IntBeanConsumer)action).accept(node.getKey(), node.getValue());
		}
    }

    /**
     * Non-Number keys give null; Number keys are narrowed with intValue before the int lookup.
     */
    public V get(Object key) {
        return key instanceof Number ? get(((Number)key).intValue()) : null;
    }
    public V get(int key) {
        MapNode node = getNode(key);
        return node == null ? null : (V)node.getValue();
    }
    /**
     * Each command maps the old value and the given values to the value to store. The default
     * result hands back the old value, so put returns the previous mapping or null, and putting
     * null removes the key.
     */
    private final static MapOpCmd PUT_CMD = (func, key, oldValue, value0, value1)->{return value0;};
    public V put(int key, V value) {
        return (V)execute(PUT_CMD, key, value, null, null);
    }
    private final static MapOpCmd PUT_IF_ABSENT_CMD = (func, key, oldValue, value0, value1)->{return oldValue == null ? value0 : oldValue;};
    public V putIfAbsent(int key, V value) {
        return (V)execute(PUT_IF_ABSENT_CMD, key, value, null, null);
    }
    /**
     * Always yields null, which makes execute unlink the node if one exists and return its old
     * value.
     */
    private final static MapOpCmd REMOVE_CMD = (func, key, oldValue, value0, value1)->null;
    public V remove(int key) {
        return (V)execute(REMOVE_CMD, key, null, null, null);
    }
    /**
     * Removes only when the current value equals value0; otherwise the old value is kept, so the
     * caller compares the returned old value with its argument to learn whether removal happened.
     */
    private final static MapOpCmd REMOVE_IF_CMD = (func, key, oldValue, value0, value1)->{return Objects.equals(oldValue, value0) ? null : oldValue;};
    public boolean remove(int key, Object value) {
        Object old = execute(REMOVE_IF_CMD, key, value, null, null);
        return old != null && Objects.equals(old, value);
    }
    /**
     * Only overwrites an existing mapping; when the key is absent it yields null, which execute
     * treats as removing nothing.
     */
    private final static MapOpCmd REPLACE_CMD = (func, key, oldValue, value0, value1)->{return oldValue == null ? null : value0;};
    public V replace(int key, V value) {
        return (V)execute(REPLACE_CMD, key, value, null, null);
    }
    /**
     * value0 is the expected value and value1 the replacement; replace returns true only when a
     * non-null current value equaled the expected one.
     */
    private final static MapOpCmd REPLACE_IF_CMD = (func, key, oldValue, value0, value1)->{return oldValue != null && Objects.equals(oldValue, value0) ? value1 : oldValue;};
    public boolean replace(int key, V oldValue, V newValue) {
        Object old = execute(REPLACE_IF_CMD, key, oldValue, newValue, null);
        return old != null && Objects.equals(old, oldValue);
    }
    
    /**
     * Calls the mapping function only when no value is present. result is overridden to return the
     * value now stored, or null if the function produced null and nothing was inserted.
     */
    private final static MapOpCmd COMPUTE_IF_ABSENT_CMD =new MapOpCmd() {
        
        @Override
        public Object execute(Object func, int key, Object oldValue, Object value0, Object value1) {
            return oldValue != null ? oldValue : ((IntFunction)func).apply(key);
        }
        
        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };
    public V computeIfAbsent(int key, @NotNull IntFunction<? extends V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);
        return (V)execute(COMPUTE_IF_ABSENT_CMD, key, null, null, mappingFunction);
    }
    
    /**
     * Remaps only an existing value; a null from the function removes the key, and the command
     * returns the new value.
     */
    private final static MapOpCmd COMPUTE_IF_PRESENT_CMD =new MapOpCmd() {
        
        @Override
        public Object execute(Object func, int key, Object oldValue, Object value0, Object value1) {
            return oldValue == null ? null : ((IntBeanFunction)func).apply(key, oldValue);
        }
        
        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };
    public V computeIfPresent(int key, @NotNull IntBeanFunction<? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        return (V)execute(COMPUTE_IF_PRESENT_CMD, key, null, null, remappingFunction);
    }
    /**
     * Passes the current value, or null when absent, to the function; a null result removes the
     * mapping.
     */
    private final static MapOpCmd COMPUTE_CMD =new MapOpCmd() {
        
        @Override
        public Object execute(Object func, int key, Object oldValue, Object value0, Object value1) {
            return ((IntBeanFunction)func).apply(key, oldValue);
        }
        
        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };
    public V compute(int key
    		, @NotNull IntBeanFunction<? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        return (V)execute(COMPUTE_CMD, key, null, null, remappingFunction);
    }
    /**
     * With no old value the given value is stored, a null given value keeps the old one, and
     * otherwise the BiFunction merges old and given. A null value for an absent key yields null,
     * so nothing is inserted.
     */
    private final static MapOpCmd MERGE_CMD=new MapOpCmd() {
        
        @Override
        public Object execute(Object func, int key, Object oldValue, Object value0, Object value1) {
            return oldValue == null ? value0 : (value0 == null ? oldValue : ((BiFunction)func).apply(oldValue, value0));
        }
        
        @Override
        public Object result(Object oldValue, Object newValue) {
            return newValue;
        }
    };
    public V merge(int key
    		, @Nullable V value
    		, @NotNull BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        return (V)execute(MERGE_CMD, key, value, null, remappingFunction);
    }
    
    /**
     * Copies entries through put, so an entry with a null value removes that key instead of
     * storing it.
     */
    public void putAll(@Nullable Map<Integer, ? extends V> m) {
        if(m != null && m.size() > 0) {
            for(Map.Entry<Integer, ? extends V> entry : m.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The table array itself is kept, so its length and resizeThreshold carry over; size and the
     * insertion list are reset.
     */
    public void clear() {
    	CollUtil.arrayFillNull(table);
    	size = 0;
    	header = tail = null;
    }
    public Set<Integer> keySet() {
        if(keys == null) {
            keys = new MapKeys(this);
        }
        return keys;
    }
    public Collection<V> values() {
        if(values == null) {
            values = new MapValues<V>(this);
        }
        return values;
    }
    public Set<IntKeyValue<V>> entrySet() {
        if(entries == null) {
            entries = new MapEntries(this);
        }
        return entries;
    }
    
    /**
     * keyHash is the identity, so the slot is the key's low bits. Key 37 in a 16-slot table lands
     * at 37 & 15 = 5, and negative keys work too: -1 goes to slot 15.
     */
    protected MapNode getNode(int key) {
        MapNode[] localTable = table;
        if(localTable == null) {
            return null;
        }
        int keyHash = keyHash(key);
        int index = keyHash & (localTable.length - 1);
        for(MapNode node = localTable[index];node != null ;node = node.tableNext) {
            if(node.getKey() == key) {
            	return node;
            }
        }
        return null;
    }
    
    /**
     * Scales the requested count by roughly four thirds so it fits under the load threshold: 12
     * becomes (12/3 << 2) + 3 = 19. A missing table is allocated at that size rounded by
     * ceilPower2; an existing table is only grown, never shrunk.
     */
    public void ensureCapacity(int capacity) {
    	if(capacity < 1) {
    		return ;
    	}
    	capacity = (capacity / 3 << 2) + 3;
    	MapNode[] localTable = table;
    	if(localTable == null) {
    		table = new MapNode[Math.min(NumUtil.plus.ceilPower2(capacity), MAXIMUM_CAPACITY)];
            resizeThreshold = (table.length >>> 2) * 3;
    	} else if(localTable.length < capacity) {
    		resize0(localTable, capacity);
    	}
    }
    
    /**
     * value0, value1 and opFunc are passed through to the command untouched; their meaning depends
     * on the command.
     */
    protected Object execute(MapOpCmd opCmd
    		, int key, Object value0, Object value1, Object opFunc) {
        int keyHash = keyHash(key);
        MapNode[] localTable = table;
        // With no table yet, the command sees no old value. A 16-slot table with threshold 12 is
        // allocated only if something is to be stored, so removals on an empty map allocate
        // nothing.
        if(localTable == null) {
            Object newValue = opCmd.execute(opFunc, key, null, value0, value1);
            if(newValue != null) {
                table = localTable = new MapNode[16];
                resizeThreshold = 12;
                addMapNode(localTable, keyHash & (localTable.length - 1)
                		, new MapNode(key, newValue));
            }
            return opCmd.result(null, newValue);
        }
        int index = keyHash & (localTable.length - 1);
        MapNode node = localTable[index], prev = null;
        // Finds the node and its chain predecessor; prev is needed to unlink from a singly linked
        // chain.
        while(node != null && node.getKey() != key) {
            prev = node;
            node = node.tableNext;
        }
        Object oldValue = node == null ? null : node.getValue();
        Object newValue = opCmd.execute(opFunc, key, oldValue, value0, value1);
        // A null result means removal; removeMapNode does nothing when the key was absent.
        if(newValue == null) {
            removeMapNode(localTable, index, prev, node);
            return opCmd.result(oldValue, null);
        } else if(node == null) {
        	// Inserts first, then grows if the new size passed the threshold; the new node is
        	// rehashed along with the rest.
        	int newSize = addMapNode(localTable, index, new MapNode(key, newValue));
        	resize(localTable, newSize);
            return opCmd.result(null, newValue);
        } else if(newValue != oldValue) {
            node.setValue(newValue);
            return opCmd.result(oldValue, newValue);
        } else {
            return oldValue;
        }
    }
    
    /**
     * Prepends to the bucket chain but appends to the insertion list, so iteration follows
     * insertion order regardless of chain order. Returns the incremented size for the resize
     * check.
     */
    private int addMapNode(MapNode[] localTable, int index, MapNode node) {
        node.tableNext = localTable[index];
        localTable[index] = node;
        if(tail == null) {
            header = node;
        } else {
            node.prev = tail;
            tail.next = node;
        }
        tail = node;
        return ++size;
    }
    
    /**
     * prev must be the node's chain predecessor in bucket index, or null when the node heads the
     * chain; the node is unlinked from both the chain and the order list.
     */
    private int removeMapNode(MapNode[] localTable, int index, MapNode prev, MapNode node) {
    	if(node == null) {
    		return size;
    	}
        if(prev == null) {
            localTable[index] = node.tableNext;
        } else {
            prev.tableNext = node.tableNext;
        }
        if(node.prev == null) {
            header = node.next;
        } else {
            node.prev.next = node.next;
        }
        if(node.next == null) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        return --size;
    }
    
    /**
     * Used by iterator removal: rescans the node's bucket by identity to find its predecessor. If
     * the node is no longer in the table, the scan ends at null and nothing changes.
     */
    private void removeMapNode(MapNode node) {
        if(node == null || table == null) {
            return ;
        }
        MapNode n, prev = null;
        int idx = keyHash(node.getKey()) & (table.length - 1);
        for(n = table[idx] ;n != null && n != node;n = n.tableNext) {
            prev = n;
        }
        removeMapNode(table, idx, prev, n);
    }
    
    private void resize(MapNode[] localTable, int size) {
        if(size > resizeThreshold) {
            resize0(localTable);
        }
    }
    
    private static int keyHash(int key) {
    	return key;
    }
    
    /**
     * Grows to an arbitrary capacity. When the rounded capacity is exactly double the old length,
     * the order-keeping split in resize0(localTable) is used; otherwise every node is rehashed by
     * prepending, which reverses chain order.
     */
    private void resize0(MapNode[] localTable, int newCapacity) {
        MapNode node, next;
        MapNode[] newTable;
        int oldCapacity = localTable.length;
        if(oldCapacity >= MAXIMUM_CAPACITY) {
            return ;
        }
        if((newCapacity = NumUtil.plus.ceilPower2(newCapacity)) == oldCapacity << 1) {
        	resize0(localTable);
        } else {
            newTable = new MapNode[newCapacity];
            int newIndex, mask = newCapacity - 1;
            for(MapNode mapNode : localTable) {
            	node = mapNode;
                if(node != null) {
                	while(node != null) {
                    	next = node.tableNext;
                    	newIndex = keyHash(node.getKey()) & mask;
                    	node.tableNext = newTable[newIndex];
                    	newTable[newIndex] = node;
                    	node = next;
                    }
                }
            }
            table = newTable;
            resizeThreshold = (newCapacity >>> 1) * 3;
        }
    }
    
    /**
     * Doubling moves each node either to its old index i or to i + oldCapacity, decided by the key
     * bit equal to oldCapacity. With 16 slots, keys 37 and 21 both sit at 5: 37 & 16 = 0 keeps 37
     * at 5, while 21 & 16 = 16 moves 21 to 21.
     */
    private void resize0(MapNode[] localTable) {
        MapNode node, next;
        MapNode loHeader, loTail;
        MapNode hiHeader, hiTail;
        MapNode[] newTable;
        int oldCapacity = localTable.length;		
        if(oldCapacity >= MAXIMUM_CAPACITY) {
            return ;
        }
        newTable = new MapNode[oldCapacity << 1];
        for(int i = 0;i < oldCapacity;i++) {
            if((node = localTable[i]) != null) {
                loHeader = loTail = hiHeader = hiTail = null;
                while(node != null) {
                    next = node.tableNext;
                    if((oldCapacity & keyHash(node.getKey())) == 0) {
                        if(loHeader == null) {
                            loHeader = node;
                        } else {
                            loTail.tableNext = node;
                        }
                        loTail = node;
                    } else {
                        if(hiHeader == null) {
                            hiHeader = node;
                        } else {
                            hiTail.tableNext = node;
                        }
                        hiTail = node;
                    }
                    node = next;
                }
                // Terminates each sublist, since its last node may still point into the other
                // sublist.
                if(loTail != null) {
                    loTail.tableNext = null;
                }
                newTable[i] = loHeader;
                if(hiTail != null) {
                    hiTail.tableNext = null;
                }
                newTable[i + oldCapacity] = hiHeader;
            }
        }
        table = newTable;
        resizeThreshold = (newTable.length >>> 1) * 3;
    }
    
    /**
     * Strategy for execute: execute returns the value to store, or null to remove, and result
     * picks what the public method returns, defaulting to the old value.
     */
    protected static interface MapOpCmd {
        
        Object execute(Object func, int key, Object oldValue, Object value0, Object value1);
        
        default Object result(Object oldValue, Object newValue) {
            return oldValue;
        }
    }
    /**
     * Each node lives both in a bucket chain via tableNext and in the insertion list via
     * prev/next.
     */
    protected static class MapNode<V> extends IntKeyValue<V> {
        
		private static final long serialVersionUID = -9007851373470601213L;
		
		protected MapNode<V> prev, next;
		protected MapNode<V> tableNext;
		
        public MapNode(int key, V value) {
            super(key, value);
        }
        /**
         * Equal to any IntKeyValue with the same int key and an equal value, so
         * MapEntries.contains can match entries that are not nodes.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            if(this == obj) {
                return true;
            }
            if(obj instanceof IntKeyValue) {
                IntKeyValue entry = (IntKeyValue)obj;
                return key == entry.getKey() && Objects.equals(value, entry.getValue());
            }
            return false;
        }
        @Override
        public int hashCode() {
            return key;
        }
    }
    /**
     * Live view backed by the map; additions and element removals throw, while size and clear act
     * on the map directly.
     */
    protected static abstract class MapCollection<E> implements Collection<E> {
        
    	protected final IntMap map;
    	
        protected MapCollection(IntMap map) {
            this.map = map;
        }

        @Override
        public int size() {
            return map.size();
        }
        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }
        @Override
        public boolean add(E o) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean addAll(@Nullable Collection<? extends E> c) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean removeAll(@Nullable Collection<?> c) {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean retainAll(@Nullable Collection<?> c) {
            throw new UnsupportedOperationException();
        }
        /**
         * A null or empty argument counts as contained.
         */
        @Override
        public boolean containsAll(@Nullable Collection<?> c) {
            if(c != null && !c.isEmpty()) {
                for(Object e : c) {
                    if(!contains(e)) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
        @Override
        public void clear() {
            map.clear();
        }
        @Override
        public Object[] toArray() {
            return toArray(new Object[size()]);
        }
        /**
         * Allocates an array of the runtime component type when a is too short, then fills it in
         * insertion order.
         */
        @Override
        public <T> T[] toArray(@NotNull T[] a) {
            if(a.length < size()) {
                a = (T[])CollUtil.newArray(a.getClass().getComponentType(), size());
            }
            int i = 0;
            for(MapNode node = map.header;node != null;node = node.next,i++) {
                a[i] = (T)getElement(node);
            }
            return a;
        }
        protected abstract E getElement(MapNode node);
    }
    /**
     * Key membership uses containsKey(Object), so only Number arguments can be found.
     */
    protected static class MapKeys extends MapCollection<Integer> implements Set<Integer> {
        protected MapKeys(IntMap map) {
            super(map);
        }

        @Override
        protected Integer getElement(MapNode node) {
            return node.getKey();
        }
        @Override
        public boolean contains(Object o) {
            return map.containsKey(o);
        }
        @Override
        public Iterator<Integer> iterator() {
            return new KeyIterator(map);
        }
    }
    protected static class MapValues<E> extends MapCollection<E> {
        protected MapValues(IntMap map) {
            super(map);
        }
        @Override
        protected E getElement(MapNode node) {
            return (E)node.getValue();
        }
        @Override
        public boolean contains(Object o) {
            return map.containsValue(o);
        }
        @Override
        public Iterator<E> iterator() {
            return new ValueIterator<E>(map);
        }
    }
    protected static class MapEntries<V> extends MapCollection<IntKeyValue<V>> implements Set<IntKeyValue<V>> {
        protected MapEntries(IntMap map) {
            super(map);
        }
        @Override
        protected IntKeyValue<V> getElement(MapNode node) {
            return node;
        }
        /**
         * Linear scan over the insertion list using MapNode.equals, so a match needs both key and
         * value to be equal.
         */
        @Override
        public boolean contains(Object o) {
            if(!(o instanceof IntKeyValue)) {
                return false;
            }
            MapNode node = map.header;
            while(node != null) {
                if(node.equals(o)) {
                    return true;
                }
                node = node.next;
            }
            return false;
        }
        @Override
        public Iterator<IntKeyValue<V>> iterator() {
            return new EntryIterator<V>(map);
        }
    }
    /**
     * Walks the insertion list: node is the next node to return and prev the last one returned,
     * which remove unlinks.
     */
    protected static abstract class MapIterator<E> implements Iterator<E> {
        
    	private final IntMap map;
    	private MapNode node, prev;

        protected MapIterator(IntMap map) {
            this.map = map;
            node = map.header;
        }

        @Override
        public boolean hasNext() {
            return node != null;
        }
        @Override
        public E next() {
        	// Advances before returning, so removing the returned node through remove does not
        	// disturb the traversal.
        	MapNode n = node;
            if(n == null) {
                throw new NoSuchElementException();
            }
            prev = n;
            node = node.next;
            return getElement(n);
        }

        /**
         * prev is cleared after removal, so a second call passes null and changes nothing.
         */
        @Override
        public void remove() {
            map.removeMapNode(prev);
            prev = null;
        }
        protected abstract E getElement(MapNode node);
    }
    
    protected static class KeyIterator extends MapIterator<Integer> {
        protected KeyIterator(IntMap map) {
            super(map);
        }
        @Override
        protected Integer getElement(MapNode node) {
        	return node.getKey();
        }
    }
    protected static class ValueIterator<E> extends MapIterator<E> {
        protected ValueIterator(IntMap map) {
        	super(map);
        }
        @Override
        protected E getElement(MapNode node) {
        	return (E)node.getValue();
        }
    }
    protected static class EntryIterator<V> extends MapIterator<IntKeyValue<V>> {
        protected EntryIterator(IntMap map) {
        	super(map);
        }
        @Override
        protected IntKeyValue<V> getElement(MapNode node) {
        	return node;
        }
    }
}
