/*
 * Fixed-size LIFO stack of ints guarded by one atomic word whose low bits hold the top index and
 * whose sign bit marks an operation in progress. add and poll CAS that word from a clear state to
 * the new top with the busy bit set, touch the array slot, then store the plain new top to release
 * it, so only one push or pop runs at a time. Other threads see a negative word and spin with
 * AsyncUtil.tryYield. Integer.MIN_VALUE marks an empty slot and is returned when nothing can be
 * popped.
 */
package org.zj2.lite.util.collection;

import static java.lang.Integer.MAX_VALUE;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.zj2.lite.common.Concurrency;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

public class StackIntArray implements IntQueue, Concurrency {

    private final static VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(int[].class);

    protected final int[] array;

    // 低31位为栈顶位置，最高位为操作中标记
    protected final AtomicInteger flagPos;

    protected final int capacity;

    public StackIntArray(int capacity) {
        capacity = NumUtil.plus.ceilPower2(capacity);
        array = new int[capacity];
        // Empty slots hold Integer.MIN_VALUE, which first treats as not yet written.
        Arrays.fill(array, Integer.MIN_VALUE);
        flagPos = new AtomicInteger(0);
        this.capacity = capacity;
    }

    @Override
    public boolean add(int e) {
        // Integer.MIN_VALUE is the empty marker, so pushing it is refused.
        if (e == Integer.MIN_VALUE) {
            throw new UnsupportedOperationException();
        }
        final int[] localArray = array;
        final AtomicInteger localFlagPos = flagPos;
        final int localCapacity = capacity;
        int oldValue, idx, count = 0;
        while (true) {
            oldValue = localFlagPos.get();
            idx = (oldValue & MAX_VALUE);
            // Returns false when the top index has reached capacity.
            if ((idx & MAX_VALUE) >= localCapacity) {
                return false;
            }
            if (oldValue > -1) {
                // Operator precedence makes this (idx + 1) | MIN_VALUE; e.g. top 3 becomes
                // 0x80000004, a busy word with top 4, before array[3] is written.
                if (localFlagPos.compareAndSet(oldValue, idx + 1 | Integer.MIN_VALUE)) {
                    ARRAY_HANDLE.setVolatile(localArray, idx, e);
                    // Storing the plain index clears the busy bit and lets waiting threads go on.
                    localFlagPos.set(idx + 1);
                    return true;
                }
            }
            count = AsyncUtil.tryYield(count);
        }
    }

    @Override
    public int poll() {
        final int[] localArray = array;
        final AtomicInteger localFlagPos = flagPos;
        int oldValue, idx, result, count = 0;
        while (true) {
            oldValue = localFlagPos.get();
            idx = (oldValue & MAX_VALUE);
            if (idx == 0) {
                return Integer.MIN_VALUE;
            } else if (oldValue > -1) {
                idx--;
                // E.g. word 5 becomes 0x80000004; the slot is read and reset to the marker while
                // other threads are held off.
                if (localFlagPos.compareAndSet(oldValue, idx | Integer.MIN_VALUE)) {
                    result = (int) ARRAY_HANDLE.getAndSet(localArray, idx, Integer.MIN_VALUE);
                    localFlagPos.set(idx);
                    return result;
                }
            }
            count = AsyncUtil.tryYield(count);
        }
    }

    /**
     * Makes one attempt and returns Integer.MIN_VALUE when the stack is empty, busy or the CAS is
     * lost.
     */
    public int tryPoll() {
        final AtomicInteger localFlagPos = flagPos;
        int idx, result, oldValue = localFlagPos.get();
        idx = (oldValue & MAX_VALUE);
        if (idx == 0) {
            return Integer.MIN_VALUE;
        } else if (oldValue > -1) {
            idx--;
            if (localFlagPos.compareAndSet(oldValue, idx | Integer.MIN_VALUE)) {
                result = (int) ARRAY_HANDLE.getAndSet(array, idx, Integer.MIN_VALUE);
                localFlagPos.set(idx);
                return result;
            }
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public int first() {
        final int[] localArray = array;
        final AtomicInteger localFlagPos = flagPos;
        int result, idx, count = 0;
        while (true) {
            // The busy bit is masked off, so during a push the top already points past a slot that
            // may still hold the marker, and the loop retries.
            idx = localFlagPos.get() & MAX_VALUE;
            if (idx == 0) {
                return Integer.MIN_VALUE;
            } else if ((result = (int) ARRAY_HANDLE.getVolatile(localArray, idx - 1)) != Integer.MIN_VALUE) {
                return result;
            }
            count = AsyncUtil.tryYield(count);
        }
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public int size() {
        // During a push this already counts the element being written.
        return flagPos.get() & MAX_VALUE;
    }

    @Override
    public boolean isEmpty() {
        return (flagPos.get() & MAX_VALUE) == 0;
    }

}
