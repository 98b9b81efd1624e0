/*
 * Fixed-size lock-free FIFO ring of references, with null marking an empty slot. Two shared
 * positions that only grow, readPos and writePos, are claimed by CAS; add claims first and then
 * publishes the element with a volatile store, and poll claims first and then nulls the slot.
 * Because a claimed slot may still be null, poll and first keep retrying while read is behind
 * write, backing off through AsyncUtil.tryYield.
 */
package org.zj2.lite.util.collection;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicLong;

import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 定长数组环形链表
 *
 */
public class RingReferenceArray<E> implements ReferenceQueue<E> {

    private final static VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(Object[].class);

    protected final Object[] array;

    protected final AtomicLong readPos, writePos;

    protected final int capacity;

    protected final int mask;

    public RingReferenceArray(int capacity) {
        capacity = NumUtil.plus.ceilPower2(capacity);
        array = new Object[capacity];
        readPos = new AtomicLong(0);
        writePos = new AtomicLong(0);
        this.capacity = capacity;
        // Slot index is position & mask, e.g. capacity 16, position 35 gives slot 3; this matches
        // position mod capacity for power-of-two sizes.
        mask = capacity - 1;
    }

    @Override
    public boolean add(E e) {
        // Null is the empty-slot marker and cannot be queued.
        if (e == null) {
            throw new NullPointerException("element is null");
        }
        final Object[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        final int capacity = this.capacity;
        long wPos, lPos = read.get() + capacity;
        int count = 0;
        // Loops while write is below read + capacity, re-reading readPos only when the cached
        // limit says full; returns false when still full.
        while ((wPos = write.get()) < lPos || wPos < (lPos = read.get() + capacity)) {
            final int idx = (int) (localMask & wPos);
            // The slot at wPos may still hold an element whose consumer has claimed it but not yet
            // nulled it, so the producer waits.
            if (ARRAY_HANDLE.getVolatile(localArray, idx) == null) {
                if (write.compareAndSet(wPos, wPos + 1)) {
                    ARRAY_HANDLE.setVolatile(localArray, idx, e);
                    return true;
                }
            }
            count = AsyncUtil.tryYield(count);
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E poll() {
        final Object[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        Object result;
        long rPos, wPos = write.get();
        int count = 0;
        while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
            final int idx = (int) (localMask & rPos);
            if ((result = ARRAY_HANDLE.getVolatile(localArray, idx)) != null) {
                if (read.compareAndSet(rPos, rPos + 1)) {
                    // Nulling the slot frees it for a producer that has wrapped around.
                    ARRAY_HANDLE.setVolatile(localArray, idx, null);
                    return (E) result;
                }
            }
            count = AsyncUtil.tryYield(count);
        }
        return null;
    }

    /**
     * Makes one attempt and returns null on empty, unfilled head or a lost CAS.
     */
    @SuppressWarnings("unchecked")
    public E tryPoll() {
        long rPos = readPos.get();
        if (rPos < writePos.get()) {
            final int idx = (int) (mask & rPos);
            final Object result;
            if ((result = ARRAY_HANDLE.getVolatile(array, idx)) != null) {
                if (readPos.compareAndSet(rPos, rPos + 1)) {
                    ARRAY_HANDLE.setVolatile(array, idx, null);
                    return (E) result;
                }
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E first() {
        final Object[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        Object result;
        // Peeks without consuming; wPos of 0 makes the loop read writePos on its first test.
        long rPos, wPos = 0;
        int count = 0;
        while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
            if ((result = (ARRAY_HANDLE.getVolatile(localArray, (int) (localMask & rPos)))) != null) {
                return (E) result;
            }
            count = AsyncUtil.tryYield(count);
        }
        return null;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public int size() {
        // Two separate reads, so under concurrency this is only a snapshot.
        return (int) (writePos.get() - readPos.get());
    }

    @Override
    public boolean isEmpty() {
        return writePos.get() == readPos.get();
    }

}
