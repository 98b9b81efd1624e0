/*
 * Fixed-size lock-free FIFO ring of longs, with Long.MIN_VALUE marking an empty slot. Producers
 * and consumers share two positions that only grow, readPos and writePos, and each position maps
 * to a slot through mask. add claims a write position by CAS and then stores the value; poll
 * claims a read position by CAS and then clears the slot. A slot that is claimed but not yet
 * stored still reads as empty, so poll and first retry, backing off through AsyncUtil.tryYield.
 */
package org.zj2.lite.util.collection;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicLong;

import org.zj2.lite.common.Concurrency;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 定长数组环形链表
 *
 */
public class RingLongArray implements LongQueue, Concurrency {

    private final static VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(long[].class);

    protected final long[] array;

    protected final AtomicLong readPos, writePos;

    protected final int capacity;

    /**
     * slot = position & mask; e.g. capacity 8, mask 7, position 13 gives slot 5, which equals
     * position mod capacity only when capacity is a power of two.
     */
    protected final int mask;

    public RingLongArray(int capacity) {
        capacity = NumUtil.plus.ceilPower2(capacity);
        array = new long[capacity];
        for (int i = 0; i < capacity; i++) {
            array[i] = Long.MIN_VALUE;
        }
        readPos = new AtomicLong(0);
        writePos = new AtomicLong(0);
        this.capacity = capacity;
        mask = capacity - 1;
    }

    @Override
    public boolean add(long e) {
        // Long.MIN_VALUE is the empty-slot marker, so it cannot be stored.
        if (e == Long.MIN_VALUE) {
            throw new NullPointerException("element is null");
        }
        final long[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        final int capacity = this.capacity;
        long wPos, lPos = read.get() + capacity;
        int count = 0;
        // The queue is full once write reaches read + capacity. The cached limit is tried first,
        // and readPos is re-read only when the queue looks full; e.g. capacity 4, cached read 2
        // and write 6 look full, but a fresh read of 3 raises the limit to 7. Returns false when
        // both checks fail.
        while ((wPos = write.get()) < lPos || wPos < (lPos = read.get() + capacity)) {
            final int idx = (int) (localMask & wPos);
            if ((long) ARRAY_HANDLE.getVolatile(localArray, idx) == Long.MIN_VALUE) {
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
    public long poll() {
        final long[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        long result, rPos, wPos = write.get();
        int count = 0;
        while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
            final int idx = (int) (localMask & rPos);
            if ((result = (long) ARRAY_HANDLE.getVolatile(localArray, idx)) != Long.MIN_VALUE) {
                if (read.compareAndSet(rPos, rPos + 1)) {
                    ARRAY_HANDLE.setVolatile(localArray, idx, Long.MIN_VALUE);
                    return result;
                }
            }
            count = AsyncUtil.tryYield(count);
        }
        return Long.MIN_VALUE;
    }

    /**
     * Makes a single attempt and returns Long.MIN_VALUE when the queue is empty, when the head
     * slot is unfilled, or when another consumer wins the CAS.
     */
    public long tryPoll() {
        long rPos = readPos.get();
        if (rPos < writePos.get()) {
            final int idx = (int) (mask & rPos);
            final long result;
            if ((result = (long) ARRAY_HANDLE.getVolatile(array, idx)) != Long.MIN_VALUE) {
                if (readPos.compareAndSet(rPos, rPos + 1)) {
                    ARRAY_HANDLE.setVolatile(array, idx, Long.MIN_VALUE);
                    return result;
                }
            }
        }
        return Long.MIN_VALUE;
    }

    @Override
    public long first() {
        final long[] localArray = array;
        final AtomicLong read = readPos, write = writePos;
        final int localMask = mask;
        // wPos starts at 0 so the first check reads writePos; peeks the head without moving
        // readPos.
        long result, rPos, wPos = 0;
        int count = 0;
        while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
            if ((result = (long) ARRAY_HANDLE.getVolatile(localArray, (int) (localMask & rPos))) != Long.MIN_VALUE) {
                return result;
            }
            count = AsyncUtil.tryYield(count);
        }
        return Long.MIN_VALUE;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public int size() {
        // Both positions are read separately, so the result is a snapshot and counts claimed but
        // unwritten slots.
        return (int) (writePos.get() - readPos.get());
    }

    @Override
    public boolean isEmpty() {
        return writePos.get() == readPos.get();
    }

}
