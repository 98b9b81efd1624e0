/*
 * Implements Map as a hash table of singly chained buckets whose nodes are also threaded on a
 * doubly linked list. Lookups go through the table, while forEach, containsValue, the views and
 * their iterators follow insertion order. Every mutating Map method funnels into execute, which
 * finds the key's node, asks a MapOpCmd strategy for the new value, and then adds, replaces or
 * unlinks the node. A null new value always means removal, so null values are never stored and a
 * null from get means the key is absent. The table is allocated lazily and doubles once size
 * passes resizeThreshold.
 */
package org.zj2.lite.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zj2.lite.common.data.KeyValue;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.NumUtil;

/**
 * HashMap版本，按插入顺序遍历。
 *
 */
public class ReferenceMap<K, V> implements Map<K, V> {

	/**
	 * ToIntFunction key hash定义.
	 */
	protected static final ToIntFunction<Object> DEF_KEY_HASH_FUNC = Object::hashCode;

	protected static final BiPredicate<Object, Object> DEF_KEY_EQUAL_FUNC = Objects::equals;

	protected static final int DEF_INITIALIZE_CAPACITY = 16;
	/**
	 * Upper bound on table length; once reached, both resize0 variants return without growing, so
	 * chains just lengthen.
	 */
	protected static final int MAX_TABLE_CAPACITY = 1 << 24;

	/**
	 * keyHashFunc is applied only to non-null keys through keyHash, and keyEqualFunc decides
	 * matches within one bucket, so a custom pair must agree or equal keys can land in different
	 * buckets.
	 */
	protected final ToIntFunction keyHashFunc;
	protected final BiPredicate keyEqualFunc;

	/**
	 * 顺序输出
	 */
	protected MapNode header, tail;
	/**
	 * null 不算入元素个数
	 */
	protected int size;

	/**
	 * Size above which execute doubles the table. It is three quarters of the length when set by a
	 * constructor, ensureCapacity or the first insert, but 1.5 times the length after resize0,
	 * e.g. 48 for a 32-slot table.
	 */
	protected int resizeThreshold;

	/**
	 * Bucket array, null until a constructor with positive capacity, ensureCapacity or the first
	 * non-null insert allocates it; indexing by keyHash & (length - 1) relies on its length being
	 * a power of two.
	 */
	protected MapNode[] table;

	/**
	 * Views are created on the first call to keySet, values or entrySet and then reused.
	 */
	protected MapKeys keys;
	protected MapValues values;
	protected MapEntries entries;

	public ReferenceMap() {
		this(0);
	}

	public ReferenceMap(int initializeCapacity) {
		this(DEF_KEY_HASH_FUNC, DEF_KEY_EQUAL_FUNC, initializeCapacity);
	}

	public ReferenceMap(ToIntFunction<Object> keyHashFunc, BiPredicate<Object, Object> keyEqualFunc) {
		this(keyHashFunc, keyEqualFunc, 0);
	}

	public ReferenceMap(ToIntFunction<Object> keyHashFunc, BiPredicate<Object, Object> keyEqualFunc,
	                    int initializeCapacity) {
		this.keyHashFunc = keyHashFunc;
		this.keyEqualFunc = keyEqualFunc;
		// A non-positive capacity leaves table null, deferring allocation to ensureCapacity or the
		// first insert.
		if (initializeCapacity > 0) {
			// init table options
			table = new MapNode[Math.min(NumUtil.plus.ceilPower2(initializeCapacity), MAX_TABLE_CAPACITY)];
			// For a 16-slot table this gives 16 / 4 * 3 = 12, so adding the 13th distinct key
			// triggers a doubling.
			resizeThreshold = (table.length >>> 2) * 3;
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		// Relies on no null value ever being stored, so a mapping exists exactly when get returns
		// non-null.
		return get(key) != null;
	}

	@Override
	public boolean containsValue(Object value) {
		for (MapNode node = header; node != null; node = node.next) {
			if (Objects.equals(node.getValue(), value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void forEach(BiConsumer<? super K, ? super V> action) {
		// Walks the insertion-order list from header; replacing a value keeps its node in place,
		// so order reflects first insertion only.
		for (MapNode node = header; node != null; node = node.next) {
			((BiConsumer) action).accept(node.getKey(), node.getValue());
		}
	}

	@Override
	public V get(Object key) {
		MapNode node = getNode(key);
		return node == null ? null : (V) node.getValue();
	}

	/**
	 * Always yields the given value, so put(key, null) removes the key; the default result hands
	 * back the previous value or null.
	 */
	private static final MapOpCmd PUT_CMD = (func, key, oldValue, value0, value1) -> value0;

	@Override
	public V put(K key, V value) {
		return (V) execute(PUT_CMD, key, value, null, null);
	}

	/**
	 * For a present key it returns oldValue itself, so execute sees an unchanged value and writes
	 * nothing.
	 */
	private static final MapOpCmd PUT_IF_ABSENT_CMD = (func, key, oldValue, value0, value1) -> oldValue == null ? value0 : oldValue;

	@Override
	public V putIfAbsent(K key, V value) {
		return (V) execute(PUT_IF_ABSENT_CMD, key, value, null, null);
	}


	/**
	 * A null new value makes execute unlink the node, if any, and return its old value.
	 */
	private static final MapOpCmd REMOVE_CMD = (func, key, oldValue, value0, value1) -> null;

	@Override
	public V remove(Object key) {
		return (V) execute(REMOVE_CMD, key, null, null, null);
	}

	/**
	 * Removes only when the current value equals value0; otherwise the old value comes back
	 * unchanged and no write happens.
	 */
	private static final MapOpCmd REMOVE_IF_CMD = (func, key, oldValue, value0, value1) -> Objects.equals(oldValue, value0) ? null : oldValue;

	@Override
	public boolean remove(Object key, Object value) {
		Object old = execute(REMOVE_IF_CMD, key, value, null, null);
		// execute returns the value present before the call, so true means it was non-null and
		// matched, i.e. the node was removed; remove(key, null) is always false.
		return old != null && Objects.equals(old, value);
	}

	/**
	 * Yielding null for an absent key keeps replace from inserting, since execute finds no node to
	 * remove.
	 */
	private static final MapOpCmd REPLACE_CMD = (func, key, oldValue, value0, value1) -> oldValue != null ? value0 : null;

	@Override
	public V replace(K key, V value) {
		return (V) execute(REPLACE_CMD, key, value, null, null);
	}

	/**
	 * Writes value1 only when the current value equals value0; a null value1 therefore removes the
	 * entry and replace still reports true.
	 */
	private static final MapOpCmd REPLACE_IF_CMD = (func, key, oldValue, value0, value1) -> (oldValue != null && Objects.equals(oldValue, value0)) ? value1 : oldValue;

	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		Object old = execute(REPLACE_IF_CMD, key, oldValue, newValue, null);
		return old != null && Objects.equals(old, oldValue);
	}

	/**
	 * Calls the function only for an absent key. Overriding result returns the stored or computed
	 * value, and a null computation leaves the key absent.
	 */
	private static final MapOpCmd COMPUTE_IF_ABSENT_CMD = new MapOpCmd() {
		@Override
		public Object execute(Object func, Object key, Object oldValue, Object value0, Object value1) {
			return (oldValue == null) ? ((Function) func).apply(key) : oldValue;
		}

		@Override
		public Object result(Object oldValue, Object newValue) {
			return newValue;
		}
	};

	@Override
	public V computeIfAbsent(K key, @NotNull Function<? super K, ? extends V> mappingFunction) {
		Objects.requireNonNull(mappingFunction);
		return (V) execute(COMPUTE_IF_ABSENT_CMD, key, null, null, mappingFunction);
	}

	/**
	 * Skips the function for an absent key; a null answer from the function removes the existing
	 * entry.
	 */
	private static final MapOpCmd COMPUTE_IF_PRESENT_CMD = new MapOpCmd() {
		@Override
		public Object execute(Object func, Object key, Object oldValue, Object value0, Object value1) {
			return (oldValue == null) ? null : ((BiFunction) func).apply(key, oldValue);
		}

		@Override
		public Object result(Object oldValue, Object newValue) {
			return newValue;
		}
	};

	@Override
	public V computeIfPresent(K key, @NotNull BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		Objects.requireNonNull(remappingFunction);
		return (V) execute(COMPUTE_IF_PRESENT_CMD, key, null, null, remappingFunction);
	}

	/**
	 * Always calls the function, passing null as the old value for absent keys; a null answer
	 * removes the key or leaves it absent.
	 */
	private static final MapOpCmd COMPUTE_CMD = new MapOpCmd() {
		@Override
		public Object execute(Object func, Object key, Object oldValue, Object value0, Object value1) {
			return ((BiFunction) func).apply(key, oldValue);
		}

		@Override
		public Object result(Object oldValue, Object newValue) {
			return newValue;
		}
	};

	@Override
	public V compute(K key, @NotNull BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
		Objects.requireNonNull(remappingFunction);
		return (V) execute(COMPUTE_CMD, key, null, null, remappingFunction);
	}

	/**
	 * An absent key stores value0, and a null value0 keeps the current value. Otherwise the
	 * function combines old and value0, e.g. old 2, value0 3 with Integer::sum stores 5; a null
	 * combination removes the entry.
	 */
	private static final MapOpCmd MERGE_CMD = new MapOpCmd() {
		@Override
		public Object execute(Object func, Object key, Object oldValue, Object value0, Object value1) {
			return (oldValue == null)
					// oldValue 为 null
					? value0
					: ((value0 == null)
					// value0 为 null
					? oldValue
					// 皆非null
					: ((BiFunction) func).apply(oldValue, value0));
		}

		@Override
		public Object result(Object oldValue, Object newValue) {
			return newValue;
		}
	};

	@Override
	public V merge(K key, @Nullable V value, @NotNull BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
		Objects.requireNonNull(remappingFunction);
		return (V) execute(MERGE_CMD, key, value, null, remappingFunction);
	}

	@Override
	public void putAll(@Nullable Map<? extends K, ? extends V> m) {
		// Null or empty input is a no-op. Other entries go through put one at a time, so a large
		// source may cause several doublings unless ensureCapacity runs first.
		if (m == null || m.size() <= 0) {
			return;
		}
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear() {
		// The table array is kept and only its slots are nulled, so refilling needs no
		// reallocation.
		CollUtil.arrayFillNull(table);
		size = 0;
		header = null;
		tail = null;
	}

	@Override
	public Set<K> keySet() {
		if (keys == null)
			keys = new MapKeys(this);
		return keys;
	}

	@Override
	public Collection<V> values() {
		if (values == null)
			values = new MapValues(this);
		return values;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		if (entries == null)
			entries = new MapEntries(this);
		return entries;
	}


	/**
	 * Read-only lookup used by get: a null table means nothing was stored yet; otherwise the
	 * bucket chain is walked with keyEqualFunc until a match or its end.
	 */
	protected MapNode getNode(Object key) {
		MapNode[] localTable = table;
		if (localTable == null)
			return null;

		int keyHash = keyHash(keyHashFunc, key);
		int index = keyHash & (localTable.length - 1);

		MapNode node = localTable[index];
		while (node != null && !keyEqualFunc.test(node.getKey(), key)) {
			node = node.tableNext;
		}

		return node;
	}

	/**
	 * Sizes the table so capacity entries fit. (capacity / 3 << 2) + 3 inflates the request by
	 * about four thirds before rounding, e.g. 12 gives 4 << 2 = 16, plus 3 = 19. Values below 1
	 * are ignored, and an existing table only grows.
	 */
	public void ensureCapacity(int capacity) {
		if (capacity < 1) return;
		int newCapacity = (capacity / 3 << 2) + 3;

		MapNode[] localTable = table;
		if (localTable == null) {
			table = new MapNode[Math.min(NumUtil.plus.ceilPower2(newCapacity), MAX_TABLE_CAPACITY)];
			resizeThreshold = (table.length >>> 2) * 3;
		} else if (localTable.length < newCapacity) {
			resize0(localTable, newCapacity);
		}
	}

	/**
	 * Shared write path: opCmd.execute derives the new value from oldValue, value0 and value1,
	 * receiving opFunc as its func argument, and opCmd.result picks what the caller gets back.
	 */
	protected Object execute(MapOpCmd opCmd, Object key, Object value0, Object value1, Object opFunc) {
		int keyHash = keyHash(keyHashFunc, key);
		MapNode[] localTable = table;
		// With no table the old value must be null; the 16-slot table is allocated only if the
		// command produces a value, so removals and null computes on an empty map allocate
		// nothing.
		if (localTable == null) {
			Object newValue = opCmd.execute(opFunc, key, null/*oldValue*/, value0, value1);
			if (newValue != null) {
				table = localTable = new MapNode[DEF_INITIALIZE_CAPACITY];
				resizeThreshold = (DEF_INITIALIZE_CAPACITY >>> 2) * 3;
				addMapNode(localTable, keyHash & (localTable.length - 1), null, new MapNode(keyHash, key, newValue));
			}
			return opCmd.result(null/*oldValue*/, newValue);
		}

		final int index = keyHash & (localTable.length - 1);
		MapNode node = localTable[index], prev = null;
		// prev ends as the node before the match, or as the chain's last node when the key is
		// absent; both unlinking and appending depend on that.
		while (node != null && !keyEqualFunc.test(node.getKey(), key)) {
			node = (prev = node).tableNext;
		}

		Object oldValue = node == null ? null : node.getValue();
		Object newValue = opCmd.execute(opFunc, key, oldValue, value0, value1);

		// removeMapNode ignores a null node, so a null result for an absent key changes nothing.
		if (newValue == null) {
			removeMapNode(localTable, index, prev, node);
			return opCmd.result(oldValue, null/*newValue*/);

		} else if (node == null) {
			// 新增
			int newSize = addMapNode(localTable, index, prev, new MapNode(keyHash, key, newValue));
			// Growth is checked only after adding a new key, never on replacement or removal.
			resize(localTable, newSize);
			return opCmd.result(null/*oldValue*/, newValue);
		}
		// 值替换.
		if (newValue != oldValue) {
			node.setValue(newValue);
			return opCmd.result(oldValue, newValue);
		}
		// 值未变化时，无视.
		return oldValue;
	}

	/**
	 * Links node at the end of its bucket chain, or as the bucket head when prev is null, and at
	 * the tail of the insertion-order list, returning the incremented size for the resize check.
	 */
	private int addMapNode(MapNode[] localTable, int index, MapNode prev, final MapNode node) {
		if (prev == null) {
			localTable[index] = node;
		} else {
			prev.tableNext = node;
		}

		if (tail == null) {
			header = node;
		} else {
			node.prev = tail;
			tail.next = node;
		}
		tail = node;

		return ++size;
	}

	/**
	 * Unlinks node from its bucket chain and from the insertion-order list, moving header or tail
	 * when it was first or last; a null node leaves size unchanged.
	 */
	private int removeMapNode(MapNode[] localTable, int index, MapNode prev, MapNode node) {
		if (node == null) return size;
		if (prev == null) {
			localTable[index] = node.tableNext;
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
	 * remove map node from table. for iterator remove.
	 */
	private void removeMapNode(MapNode node) {
		if (node == null) return;
		final MapNode[] localTable = table;
		if (localTable == null) return;

		// The stored keyHash rebuilds the bucket index without calling keyHashFunc; the chain is
		// searched by identity, so a node already removed is not found and nothing happens.
		int idx = node.keyHash & (localTable.length - 1);
		MapNode n = localTable[idx], prev = null;
		while (n != null && n != node) {
			n = (prev = n).tableNext;
		}
		removeMapNode(localTable, idx, prev, n);
	}

	private void resize(final MapNode[] localTable, int size) {
		if (size > resizeThreshold) {
			resize0(localTable);
		}
	}

	/**
	 * Rehashes into a larger table of any power-of-two size for ensureCapacity, delegating to the
	 * split version when the rounded size is exactly double. Each node is pushed onto the front of
	 * its new bucket, so chain order can invert; insertion order is untouched.
	 */
	private void resize0(final MapNode[] localTable, int newCapacity) {
		final int oldCapacity = localTable.length;
		if (oldCapacity >= MAX_TABLE_CAPACITY) {
			return;
		}
		newCapacity = NumUtil.plus.ceilPower2(newCapacity);
		if (newCapacity == (oldCapacity << 1)) {
			resize0(localTable);
			return;
		}

		MapNode[] newTable = new MapNode[newCapacity];
		final int mask = newCapacity - 1;
		for (MapNode node : localTable) {
			if (node != null) {
				MapNode next;
				while (node != null) {
					next = node.tableNext;

					int index = node.keyHash & mask;
					node.tableNext = newTable[index];
					newTable[index] = node;

					node = next;
				}
			}
		}
		table = newTable;
		resizeThreshold = (newCapacity >>> 1) * 3;
	}

	/**
	 * Doubles the table. The mask gains one bit, so each node stays at index i or moves to i +
	 * oldCapacity according to keyHash & oldCapacity. E.g. with 16 slots, keyHash 21 in bucket 5
	 * has bit 16 set and moves to 21, while keyHash 5 stays at 5.
	 */
	private void resize0(final MapNode[] localTable) {
		final int oldCapacity = localTable.length;
		if (oldCapacity >= MAX_TABLE_CAPACITY) {
			return;
		}
		final int newCapacity = oldCapacity << 1;
		final MapNode[] newTable = new MapNode[newCapacity];
		for (int i = 0; i < oldCapacity; i++) {
			MapNode node = localTable[i];
			if (node != null) {
				// Split the table index
				MapNode loHeader = null, loTail = null;
				MapNode hiHeader = null, hiTail = null;
				MapNode next;
				do {
					next = node.tableNext;
					if ((oldCapacity & node.keyHash) == 0) {
						if (loHeader == null) {
							loHeader = node;
						} else {
							loTail.tableNext = node;
						}
						loTail = node;
					} else {
						if (hiHeader == null) {
							hiHeader = node;
						} else {
							hiTail.tableNext = node;
						}
						hiTail = node;
					}
				} while ((node = next) != null);

				// Set the split table.
				if (loTail != null) {
					// Must null the end of chain we created
					loTail.tableNext = null;
				}
				newTable[i] = loHeader;
				if (hiTail != null) {
					// Must null the end of chain we created
					hiTail.tableNext = null;
				}
				newTable[i + oldCapacity] = hiHeader;
			}
		}
		table = newTable;
		resizeThreshold = (newCapacity >>> 1) * 3;
	}


	/**
	 * A null key hashes to 0 without calling keyHashFunc. Folding the upper 16 bits into the lower
	 * ones lets small tables, which mask only low bits, see differences in high bits, e.g. 0x10000
	 * becomes 0x10001.
	 */
	protected int keyHash(ToIntFunction<Object> keyHashFunc, Object key) {
		if (key == null) {
			return 0;
		}
		int h = keyHashFunc.applyAsInt(key);
		return h ^ (h >>> 16);
	}

	// map execute command
	protected interface MapOpCmd {
		/**
		 * map 操作命令
		 */
		Object execute(Object func, Object key, Object oldValue, Object value0, Object value1);

		/**
		 * 返回值。
		 * 默认为 oldValue.
		 */
		default Object result(Object oldValue, Object newValue) {
			// put, remove, replace and their conditional forms use this default; the conditional
			// remove and replace use the returned old value to detect success.
			return oldValue;
		}
	}

	/**
	 * Serves both as chain element and as the Map.Entry given out by entrySet, so setValue on such
	 * an entry changes the same node execute updates. keyHash is computed once at insert and
	 * reused by resizing and iterator removal.
	 */
	protected static class MapNode<K, V> extends KeyValue<K, V> implements Map.Entry<K, V> {
		private static final long serialVersionUID = -9007851373470601213L;

		protected final int keyHash;
		protected MapNode<K, V> prev, next; // 原始插入顺序
		protected MapNode<K, V> tableNext; // table 上的next

		public MapNode(int keyHash, K key) {
			super(key);
			this.keyHash = keyHash;
		}

		public MapNode(int keyHash, K key, V value) {
			super(key, value);
			this.keyHash = keyHash;
		}

		/**
		 * Matches any Map.Entry with equal key and value, and hashCode XORs both hashes, so nodes
		 * compare equal to entries from other Map implementations.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (this == obj) return true;
			if (obj instanceof Entry) {
				Entry entry = (Entry) obj;
				return Objects.equals(key, entry.getKey()) && Objects.equals(value, entry.getValue());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(value);
		}
	}

	/**
	 * 和List不同，逻辑索引不起作用. 按添加顺序遍历.
	 */
	protected static abstract class MapCollection<E> implements Collection<E> {

		/**
		 * Backing map read live by every view, so later changes show through.
		 */
		protected final ReferenceMap map;

		protected MapCollection(ReferenceMap map) {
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

		/**
		 * Views reject all changes except clear, which empties the whole map.
		 */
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

		@Override
		public boolean containsAll(@Nullable Collection<?> c) {
			// A null or empty argument counts as contained; otherwise each element is checked with
			// the subclass's contains.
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

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public Object[] toArray() {
			return toArray(new Object[size()]);
		}

		@Override
		public <T> T[] toArray(@NotNull T[] a) {
			// A too-small array is replaced by a new one of the same component type sized exactly
			// to size(); elements are then written in insertion order.
			if (a.length < size()) {
				a = (T[]) CollUtil.newArray(a.getClass().getComponentType(), size());
			}
			int i = 0;
			for (MapNode node = map.header; node != null; node = node.next, i++) {
				a[i] = (T) getElement(node);
			}
			return a;
		}

		protected abstract E getElement(MapNode node);
	}

	/**
	 * Membership goes through containsKey, hence through the hash table rather than a scan.
	 */
	protected static class MapKeys<E> extends MapCollection<E> implements Set<E> {
		protected MapKeys(ReferenceMap map) {
			super(map);
		}

		@Override
		protected E getElement(MapNode node) {
			return (E) node.getKey();
		}

		@Override
		public boolean contains(Object o) {
			return map.containsKey(o);
		}

		@Override
		public Iterator<E> iterator() {
			return new KeyIterator(map);
		}
	}

	/**
	 * contains is a linear scan through containsValue.
	 */
	protected static class MapValues<E> extends MapCollection<E> {
		protected MapValues(ReferenceMap map) {
			super(map);
		}

		@Override
		protected E getElement(MapNode node) {
			return (E) node.getValue();
		}

		@Override
		public boolean contains(Object o) {
			return map.containsValue(o);
		}

		@Override
		public Iterator<E> iterator() {
			return new ValueIterator(map);
		}
	}

	protected static class MapEntries<K, V> extends MapCollection<Map.Entry<K, V>> implements Set<Map.Entry<K, V>> {
		protected MapEntries(ReferenceMap map) {
			super(map);
		}

		@Override
		protected Entry<K, V> getElement(MapNode node) {
			return node;
		}

		/**
		 * Scans the insertion-order list comparing with MapNode.equals, so the cost grows linearly
		 * with size.
		 */
		@Override
		public boolean contains(Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			for (MapNode node = map.header; node != null; node = node.next) {
				if (node.equals(o)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Iterator<Entry<K, V>> iterator() {
			return new EntryIterator(map);
		}
	}

	protected static abstract class MapIterator<E> implements Iterator<E> {

		private final ReferenceMap map;

		/**
		 * node is the next node to return; prev is the last one returned, or null before next or
		 * after remove.
		 */
		private MapNode node, prev;

		protected MapIterator(ReferenceMap map) {
			this.map = map;
			this.node = map.header;
		}

		@Override
		public boolean hasNext() {
			return node != null;
		}

		@Override
		public E next() {
			MapNode n = node;
			if (n == null) {
				throw new NoSuchElementException();
			}
			// The cursor moves past n before n is returned, so removing n afterwards does not
			// break the walk.
			prev = n;
			node = node.next;
			return getElement(n);
		}

		@Override
		public void remove() {
			// Unlinks the last returned node; clearing prev makes a second remove, or one before
			// next, a no-op instead of an exception.
			map.removeMapNode(prev);
			prev = null;
		}

		protected abstract E getElement(MapNode node);
	}

	protected static class KeyIterator<E> extends MapIterator<E> {
		protected KeyIterator(ReferenceMap map) {
			super(map);
		}

		@Override
		protected E getElement(MapNode node) {
			return (E) node.getKey();
		}
	}

	protected static class ValueIterator<E> extends MapIterator<E> {
		protected ValueIterator(ReferenceMap map) {
			super(map);
		}

		@Override
		protected E getElement(MapNode node) {
			return (E) node.getValue();
		}
	}

	/**
	 * Returns the nodes themselves, so entries seen while iterating stay tied to the map.
	 */
	protected static class EntryIterator<K, V> extends MapIterator<Map.Entry<K, V>> {
		protected EntryIterator(ReferenceMap map) {
			super(map);
		}

		@Override
		protected Entry<K, V> getElement(MapNode node) {
			return node;
		}
	}
}
