/*
 * Stores elements in an Object array that grows on demand, where only the first size slots count
 * as contents. Appends and inserts go through ensureCapacity, which allocates lazily and grows to
 * a length chosen by getNewCapacity. Reads check indexes against size and answer null instead of
 * throwing. The nested iterator walks by position through get and removeByIdx, so removeAll and
 * retainAll reuse the same gap-closing logic. Two read-only variants share the type: a cached view
 * that forwards reads to its backing array and ignores writes, and one shared empty instance.
 */
package org.zj2.lite.util.collection;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.ArrayUtils;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.common.util.NumUtil;

public class DynamicArray<T> implements Collection<T>, ReferenceQueue<T> {

    /**
     * Capacity above which clear drops the backing array instead of keeping it for reuse, so a
     * one-time burst of more than 16384 elements is not held forever.
     */
    private static final int CLEAR_THRESHOLD_CAPACITY = 1024 * 16;
    /**
     * Backing storage: null until the first write that needs room, and null again after
     * trimCapacity on an empty array or clear of a large one. Slots at index size and above are
     * not contents.
     */
    private Object[] array;
    /**
     * Count of live elements; every bounds check uses this, not the array length.
     */
    private int size;
    /**
     * Growth step; a value below 1 selects the ceilPower2 branch in getNewCapacity.
     */
    private final int increaseCapacity;
    /**
     * Read-only view created on first call to unmodifiableArray and reused afterwards.
     */
    private UnmodifiableArray<T> unmodifiable;
    /**
     * Shared instance behind emptyArray, created on first request.
     */
    private static EmptyArray emptyArray;

    /**
     * Returns the shared empty instance, creating it under the class lock with a second check so
     * concurrent first calls settle on one object. Every caller gets a typed reference to that
     * same instance, whose writes are ignored.
     */
    @SuppressWarnings("unchecked")
    public static <T> DynamicArray<T> emptyArray() {
        EmptyArray result = emptyArray;
        if (result == null) {
            synchronized (DynamicArray.class) {
                if ((result = emptyArray) == null) {
                    emptyArray = result = new EmptyArray();
                }
            }
        }
        return (DynamicArray<T>) result;
    }

    public DynamicArray() {
        this(0, -1);
    }

    public DynamicArray(int initializeCapacity) {
        this(initializeCapacity, -1);
    }

    /**
     * Allocates only when the initial capacity is positive, so new DynamicArray(0) costs no array
     * until the first add.
     */
    public DynamicArray(int initializeCapacity, int increaseCapacity) {
        this.array = initializeCapacity < 1 ? null : new Object[initializeCapacity];
        this.increaseCapacity = increaseCapacity;
        this.size = 0;
    }

    /**
     * Pre-sizes to the collection's size so the following addAll copies without growing; a null
     * collection yields an empty array.
     */
    public DynamicArray(Collection<? extends T> collection) {
        this(collection == null ? 0 : collection.size());
        addAll(collection);
    }

    /**
     * Only a Collection reveals its size up front; other iterables start unallocated and grow as
     * elements are added.
     */
    public DynamicArray(Iterable<? extends T> iterable) {
        this(iterable instanceof Collection ? ((Collection<?>) iterable).size() : 0);
        addAll(iterable);
    }

    public boolean isUnmodifiable() {
        return false;
    }

    /**
     * Grows the backing array so at least capacity slots exist, copying the current contents. The
     * first allocation uses at least 4 slots and skips getNewCapacity, e.g. ensureCapacity(1) on a
     * fresh array gives length 4; later growth rounds the request through getNewCapacity. It never
     * shrinks and returns this for chaining.
     */
    public DynamicArray<T> ensureCapacity(int capacity) {
        Object[] localArray = this.array;
        if (localArray == null) {
            this.array = new Object[Math.max(capacity, 4)];
        } else if (localArray.length < capacity) {
            this.array = Arrays.copyOf(localArray, getNewCapacity(capacity));
        }
        return this;
    }

    /**
     * Shrinks the array to exactly size slots, or drops it entirely when empty; e.g. size 3 in a
     * length-8 array becomes a length-3 array.
     */
    public DynamicArray<T> trimCapacity() {
        int localSize = this.size;
        Object[] localArray = this.array;
        if (localArray != null && localArray.length > localSize) {
            this.array = localSize < 1 ? null : Arrays.copyOf(localArray, this.size);
        }
        return this;
    }

    /**
     * Chooses the grown length: ceilPower2 of the request when no positive step was given,
     * otherwise ceilMultipleOf the request and the step.
     */
    private int getNewCapacity(int capacity) {
        return this.increaseCapacity < 1 ? NumUtil.plus.ceilPower2(capacity) :
                NumUtil.plus.ceilMultipleOf(capacity, this.increaseCapacity);
    }

    public int capacity() {
        Object[] localArray = this.array;
        return localArray ==  null ? 0 : localArray.length;
    }

    /**
     * Returns null for any index outside 0..size-1 or when nothing is allocated, so a stored null
     * and an out-of-range read look the same.
     */
    public T get(int idx) {
        int localSize = this.size;
        Object[] localArray = this.array;
        return localArray == null || idx < 0 || idx >= localSize ? null : (T) localArray[idx];
    }

    /**
     * Shifts every current element one slot right before writing index 0, so the cost grows with
     * size; e.g. [a,b] becomes [v,a,b]. ensureCapacity must run first because the copy writes into
     * slot size.
     */
    @SuppressWarnings("unchecked")
    public boolean addFirst(T v) {
        int localSize = this.size;
        this.ensureCapacity(localSize + 1);
        Object[] localArray = this.array;
        System.arraycopy(localArray, 0, localArray, 1, localSize);
        localArray[0] = v;
        this.size = localSize + 1;
        return true;
    }

    /**
     * Same as add here.
     */
    @Override
    public void forceAdd(T t) {
        this.add(t);
    }

    /**
     * Appends at index size after making room, and reports true as Collection.add does for a
     * changed collection.
     */
    @Override
    public boolean add(T v) {
        int idx = this.size;
        this.ensureCapacity(idx + 1);
        this.array[idx] = v;
        this.size = idx + 1;
        return true;
    }

    /**
     * Takes from the tail, so poll gives last-in, first-out order.
     */
    @Override
    public T poll() {
        return this.pollLast();
    }

    /**
     * Reserves room for all incoming elements once, then appends one by one. The flag turns true
     * as soon as any element is iterated, so a null or empty input reports false.
     */
    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean modified = false;
        if (c != null && c.size() > 0) {
            this.ensureCapacity(this.size + c.size());
            for (T e : c) {
                this.add(e);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Same as addAll(Collection) but without pre-sizing, since an Iterable's length is not known
     * up front.
     */
    public boolean addAll(Iterable<? extends T> iterable) {
        boolean modified = false;
        if (iterable != null) {
            for (T e : iterable) {
                this.add(e);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Walks with the gap-closing iterator and drops each element the argument contains; a null or
     * empty argument leaves everything in place and reports false.
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean modified = false;
        if (c != null && c.size() > 0) {
            Iterator<?> it = this.iterator();
            while (it.hasNext()) {
                if (c.contains(it.next())) {
                    it.remove();
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Unlike removeAll, a null argument throws NullPointerException here, and an empty argument
     * removes every element.
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        Objects.requireNonNull(c);
        boolean modified = false;
        Iterator<T> it = this.iterator();
        while (it.hasNext()) {
            if (!c.contains(it.next())) {
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Nulls the live slots so they no longer hold references, then keeps the array for reuse
     * unless it is longer than CLEAR_THRESHOLD_CAPACITY. A released array means the next add
     * reallocates from 4 slots.
     */
    @Override
    public void clear() {
        int localSize = this.size;
        Object[] localArray = this.array;
        if (localArray != null) {
            CollUtil.arrayFillNull(localArray, localSize);
            if (localArray.length > CLEAR_THRESHOLD_CAPACITY) {
                this.array = null;
            }
        }
        this.size = 0;
    }

    /**
     * Removes by position and closes the gap. For size 5 and idx 1, length is 3, slots 2..4 move
     * to 1..3, slot 4 is nulled and size becomes 4. Out-of-range indexes return null without
     * change.
     */
    public T removeByIdx(int idx) {
        int localSize = this.size;
        Object[] localArray = this.array;
        if (idx < 0 || idx >= localSize || localArray == null) {
            return null;
        }

        T v = (T) localArray[idx];
        // Number of elements after idx; zero means the last element is removed and nothing moves.
        int length = localSize - (idx + 1);
        if (length == 0) {
            localArray[idx] = null;
        } else {
            System.arraycopy(localArray, idx + 1, localArray, idx, length);
            localArray[localSize - 1] = null;
        }
        this.size = localSize - 1;
        return v;
    }

    /**
     * Conditional removal: the element at idx is removed only when it equals v by Objects.equals,
     * so a null v matches a stored null.
     */
    public boolean remove(int idx, Object v) {
        int localSize = this.size;
        Object[] localArray = this.array;
        if (idx < 0 || idx >= localSize || localArray == null) {
            return false;
        }

        if (!Objects.equals(localArray[idx], v)) {
            return false;
        }

        int length = localSize - (idx + 1);
        if (length == 0) {
            localArray[idx] = null;
        } else {
            System.arraycopy(this.array, idx + 1, this.array, idx, length);
            localArray[localSize - 1] = null;
        }
        this.size = localSize - 1;
        return true;
    }

    @Override
    public boolean remove(Object o) {
        int idx = this.match(o);
        if (idx != -1) {
            this.removeByIdx(idx);
            return true;
        }
        return false;
    }

    /**
     * Sorts only the live range, so trailing slots never reach the comparison. With no comparator
     * the elements must be mutually Comparable, or Arrays.sort throws ClassCastException.
     */
    public void sort() {
        if (this.size > 1) {
            Arrays.sort(this.array, 0, this.size);
        }
    }

    public void sort(Comparator<T> comparator) {
        if (this.size > 1) {
            Arrays.sort((T[]) this.array, 0, this.size, comparator);
        }
    }

    /**
     * Writes at any non-negative index, growing if needed; negative indexes are ignored. An index
     * past the end raises size to idx+1, and the skipped slots become elements holding whatever
     * those slots contained, which removal and clear leave as null.
     */
    public void set(int idx, T t) {
        if (idx < 0) {
            return;
        }
        int newSize = idx + 1;
        this.ensureCapacity(newSize);
        this.array[idx] = t;
        this.size = Math.max(newSize, this.size);
    }

    /**
     * Removes and returns the tail, nulling its slot; an empty or unallocated array returns null.
     */
    public T pollLast() {
        int localSize = this.size;
        Object[] localArray = this.array;
        if (localArray == null || localSize < 1) {
            return null;
        }
        int idx = localSize - 1;
        T result = (T) localArray[idx];
        localArray[idx] = null;
        this.size = idx;
        return result;
    }

    @Override
    public T first() {
        return this.get(0);
    }

    /**
     * With size 0 this asks for index -1, which get turns into null.
     */
    public T last() {
        return this.get(this.size - 1);
    }

    /**
     * Linear scan for the first slot equal to t, null-aware through Objects.equals; returns its
     * index or -1. Bounding by both size and array length keeps the loop inside the array.
     */
    public int match(Object t) {
        Object[] localArray = this.array;
        if (localArray ==  null) {
            return -1;
        }
        int len = Math.min(this.size, localArray.length);
        if (len == 0) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            if (Objects.equals(localArray[i], t)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null action is ignored rather than rejected.
     */
    @Override
    public void forEach(Consumer<? super T> action) {
        if (action == null) {
            return;
        }
        Object[] localArray = this.array;
        int localSize = this.size;
        if (localSize > 0 && localArray != null) {
            for (int i = 0; i < localSize; i++) {
                action.accept((T) localArray[i]);
            }
        }
    }

    @Override
    public boolean contains(Object o) {
        return this.match(o) != -1;
    }

    /**
     * A null or empty argument counts as contained; otherwise each element costs a separate linear
     * scan through contains.
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        if (c != null && !c.isEmpty()) {
            for (Object v : c) {
                if (!this.contains(v)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public int size() {
        // Reports 0 whenever the array is unallocated.
        return this.array == null ? 0 : this.size;
    }

    @Override
    public boolean isEmpty() {
        return this.array == null || this.size == 0;
    }

    /**
     * Direct slot access bounded only by the array length, not by size, and it never changes size.
     * On an unallocated array it throws NullPointerException.
     */
    public void rawSet(int idx, T v) {
        this.array[idx] = v;
    }

    public T rawGet(int idx) {
        return (T) this.array[idx];
    }

    /**
     * Exposes the live backing array, not a copy, so writes through it change this collection.
     */
    protected Object[] rawArray() {
        return this.array;
    }

    @Override
    public Iterator<T> iterator() {
        // An empty array returns the JDK's shared empty iterator instead of allocating one.
        return isEmpty() ? Collections.emptyIterator() : new It<>(this);
    }

    @Override
    public Object[] toArray() {
        int localSize = this.size;
        Object[] localArray = this.array;
        return localSize == 0 || localArray == null ? ArrayUtils.EMPTY_OBJECT_ARRAY :
                Arrays.copyOf(localArray, localSize);
    }

    /**
     * Follows the Collection contract: fills a when it is large enough, otherwise allocates an
     * array of a's component type with exactly size slots, and nulls the slot right after the last
     * element when a is longer. A null a falls back to the Object[] copy.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T1> T1[] toArray(T1[] a) {
        if (a == null) {
            return (T1[]) toArray();
        }
        int localSize = this.size;
        Object[] localArray = this.array;
        if (localSize > 0 && localArray != null) {
            if (a.length < localSize) {
                a = (T1[]) Array.newInstance(a.getClass().getComponentType(), localSize);
            }
            System.arraycopy(localArray, 0, a, 0, localSize);
        }
        if (a.length > localSize) {
            a[localSize] = null;
        }
        return a;
    }

    /**
     * Returns a new array of the given component type with exactly size slots.
     */
    @SuppressWarnings("unchecked")
    public <T1> T1[] toArray(Class<T1> type) {
        int localSize = this.size;
        Object[] localArray = this.array;
        T1[] a = (T1[]) Array.newInstance(type, localSize);
        if (localSize > 0 && localArray != null) {
            System.arraycopy(localArray, 0, a, 0, localSize);
        }
        return a;
    }

    /**
     * Creates the read-only view once and caches it; the view reads this array live, so later
     * changes here show through it.
     */
    @SuppressWarnings("unchecked")
    public DynamicArray<T> unmodifiableArray() {
        UnmodifiableArray<T> result = this.unmodifiable;
        if (result == null) {
            this.unmodifiable = result = new UnmodifiableArray<>(this);
        }
        return result;
    }

    /**
     * Position-based iterator that reads through get, so next past the end returns null instead of
     * throwing NoSuchElementException.
     */
    private static class It<T> implements Iterator<T> {

        private final DynamicArray<T> array;
        /**
         * Index of the next element to return.
         */
        private int pos;

        private It(DynamicArray<T> array) {
            this.array = array;
            this.pos = 0;
        }

        @Override
        public boolean hasNext() {
            return this.pos < this.array.size;
        }

        @Override
        public T next() {
            T result = this.array.get(this.pos);
            this.pos += 1;
            return result;
        }

        /**
         * Removes the element last returned by next, then steps pos back onto the vacated slot
         * because the following element has shifted into it. E.g. after next returned index 2,
         * removal sets pos to 2 so the old index 3 comes next.
         */
        @Override
        public void remove() {
            int p = this.pos - 1;
            if (p >= 0 && p < this.array.size) {
                this.array.removeByIdx(p);
                this.pos = p;
            }
        }
    }

    /**
     * Iterator for the read-only view; walks the backing array like It but throws on removal.
     */
    private static class UnmodifiableIt<T> extends It<T> {

        private UnmodifiableIt(DynamicArray<T> array) {
            super(array);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }
    }

    /**
     * Read-only view: reads, searches and copies are forwarded to the wrapped array, while each
     * overridden mutator does nothing and reports no change. Its own inherited storage stays
     * unallocated. The inherited forceAdd and poll call the overridden add and pollLast, so they
     * do nothing too.
     */
    private static class UnmodifiableArray<T> extends DynamicArray<T> {

        private final DynamicArray<T> dynamicArray;

        private UnmodifiableArray(DynamicArray<T> dynamicArray) {
            this.dynamicArray = dynamicArray;
        }

        @Override
        public DynamicArray<T> ensureCapacity(int capacity) {
            return this;
        }

        @Override
        public DynamicArray<T> trimCapacity() {
            return this;
        }

        @Override
        public int capacity() {
            return this.dynamicArray.capacity();
        }

        @Override
        public T get(int idx) {
            return this.dynamicArray.get(idx);
        }

        @Override
        public boolean addFirst(T v) {
            return false;
        }

        @Override
        public boolean add(T v) {
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            return false;
        }

        @Override
        public boolean addAll(Iterable<? extends T> iterable) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public void clear() {
            // 虚拟方法，无实际动作
        }

        @Override
        public T removeByIdx(int idx) {
            // NOTE 不支持，无实际动作
            return null;
        }

        @Override
        public boolean remove(int idx, Object v) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean remove(Object o) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public void set(int idx, T v) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public void sort() {
            // NOTE 不支持，无实际动作
        }

        @Override
        public void sort(Comparator<T> comparator) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public T pollLast() {
            // NOTE 不支持，无实际动作
            return null;
        }

        @Override
        public T first() {
            return this.dynamicArray.first();
        }

        @Override
        public T last() {
            return this.dynamicArray.last();
        }

        @Override
        public int match(Object o) {
            return this.dynamicArray.match(o);
        }

        @Override
        public boolean contains(Object o) {
            return this.dynamicArray.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return this.dynamicArray.containsAll(c);
        }

        @Override
        public int size() {
            return this.dynamicArray.size();
        }

        @Override
        public boolean isEmpty() {
            return this.dynamicArray.isEmpty();
        }

        @Override
        public void rawSet(int idx, T v) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public T rawGet(int idx) {
            return this.dynamicArray.rawGet(idx);
        }

        @Override
        public Iterator<T> iterator() {
            // Iterates the backing array directly, through an iterator that throws on remove.
            return this.dynamicArray.isEmpty() ? Collections.emptyIterator() : new UnmodifiableIt<>(this.dynamicArray);
        }

        @Override
        public Object[] toArray() {
            return this.dynamicArray.toArray();
        }

        @Override
        public <T1> T1[] toArray(T1[] a) {
            return this.dynamicArray.toArray(a);
        }

        @Override
        public <T1> T1[] toArray(Class<T1> type) {
            return this.dynamicArray.toArray(type);
        }

        /**
         * Overridden because the inherited Collection default would remove through the iterator.
         */
        @Override
        public boolean removeIf(Predicate<? super T> filter) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean isUnmodifiable() {
            return true;
        }

        @Override
        public void forEach(Consumer<? super T> action) {
            this.dynamicArray.forEach(action);
        }

        @Override
        public DynamicArray<T> unmodifiableArray() {
            return this;
        }
    }

    /**
     * Shared empty instance: every read reports nothing and every write is a no-op.
     */
    private static class EmptyArray extends DynamicArray<Object> {

        @Override
        public boolean isUnmodifiable() {
            return true;
        }

        @Override
        public DynamicArray<Object> ensureCapacity(int capacity) {
            return this;
        }

        @Override
        public DynamicArray<Object> trimCapacity() {
            return this;
        }

        @Override
        public int capacity() {
            return 0;
        }

        @Override
        public Object get(int idx) {
            return null;
        }

        @Override
        public boolean addFirst(Object v) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean add(Object v) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean addAll(Collection<?> c) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean addAll(Iterable<?> iterable) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public void clear() {
            // NOTE 不支持，无实际动作
        }

        @Override
        public void sort() {
            // NOTE 不支持，无实际动作
        }

        @Override
        public void sort(Comparator<Object> comparator) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public Object removeByIdx(int idx) {
            // NOTE 不支持，无实际动作
            return null;
        }

        @Override
        public boolean remove(int idx, Object v) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public boolean remove(Object o) {
            // NOTE 不支持，无实际动作
            return false;
        }

        @Override
        public void set(int idx, Object v) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public Object pollLast() {
            // NOTE 不支持，无实际动作
            return null;
        }

        @Override
        public Object first() {
            return null;
        }

        @Override
        public Object last() {
            return null;
        }

        @Override
        public int match(Object o) {
            return -1;
        }

        @Override
        public void forEach(Consumer<? super Object> action) {
            // NOTE 无实际动作
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        /**
         * True only for an empty argument, since nothing is contained.
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            return c.isEmpty();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void rawSet(int idx, Object v) {
            // NOTE 不支持，无实际动作
        }

        @Override
        public Object rawGet(int idx) {
            return null;
        }

        @Override
        public Iterator<Object> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public Object[] toArray() {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }

        /**
         * Nulls the first slot of a non-empty array, as the Collection contract does when the
         * array is longer than the size, here zero.
         */
        @Override
        public <T1> T1[] toArray(T1[] a) {
            if (a.length > 0) {
                a[0] = null;
            }
            return a;
        }

        @Override
        public <T1> T1[] toArray(Class<T1> type) {
            return (T1[]) Array.newInstance(type, 0);
        }

        @Override
        public DynamicArray<Object> unmodifiableArray() {
            return this;
        }
    }
}
