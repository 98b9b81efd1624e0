/*
 * Bounded multi-producer, multi-consumer int queue on a ring array, coordinated without locks by
 * two ever-increasing positions reduced to slots by & mask. Integer.MIN_VALUE marks an empty slot,
 * so it cannot be enqueued and is what poll, tryPoll and first return for empty. A producer claims
 * a slot by CASing writePos, then publishes the value; a consumer CASes readPos, then resets the
 * slot, and each retries with AsyncUtil.tryYield while its slot is still in transit.
 */
package org.zj2.lite.util.collection;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicLong;

import org.zj2.lite.common.Concurrency;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 容量为 2 幂次且多生产者-多消费者 模式的 无锁有界 int array queue。 PS: 支持负数入队.
 *
 */
public class RingIntArray implements IntQueue, Concurrency {

	private static final VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(int[].class);

	protected final int[] array;
	protected final AtomicLong readPos, writePos;

	protected final int capacity, mask;

	public RingIntArray(int capacity) {
		// Rounding to a power of two lets mask pick slots, e.g. 8 slots give mask 7 and position
		// 13 maps to slot 5.
		capacity = NumUtil.plus.ceilPower2(capacity);
		this.array = new int[capacity];
		for (int i = 0; i < capacity; i++) {
			array[i] = Integer.MIN_VALUE;
		}
		this.readPos = new AtomicLong(0);
		this.writePos = new AtomicLong(0);

		this.capacity = capacity;
		this.mask = capacity - 1;
	}

	@Override
	public boolean add(int e) {
		if (e == Integer.MIN_VALUE) throw new NullPointerException("element is null");
		final int[] localArray = array;
		final AtomicLong read = readPos, write = writePos;
		final int localMask = mask, capacity = this.capacity;
		long lPos = read.get() + capacity, wPos;
		int count = 0;
		// The cached limit read + capacity is refreshed from readPos only when writePos has
		// reached it, so false means full after a fresh read.
		while ((wPos = write.get()) < lPos || wPos < (lPos = read.get() + capacity)) {
			int idx = (int) (localMask & wPos);
			if (((int) ARRAY_HANDLE.getVolatile(localArray, idx)) == Integer.MIN_VALUE && write.compareAndSet(wPos, wPos + 1)) {
				ARRAY_HANDLE.setVolatile(localArray, idx, e);
				return true;
			}
			count = AsyncUtil.tryYield(count);
		}
		// full
		return false;
	}

	@Override
	public int poll() {
		final int[] localArray = array;
		final AtomicLong read = readPos, write = writePos;
		final int localMask = mask;
		long wPos = write.get(), rPos;
		int count = 0;
		while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
			int idx = (int) (localMask & rPos), result;
			if ((result = (int) ARRAY_HANDLE.getVolatile(localArray, idx)) != Integer.MIN_VALUE
					&& read.compareAndSet(rPos, rPos + 1)) {
				ARRAY_HANDLE.setVolatile(localArray, idx, Integer.MIN_VALUE);
				return result;
			}
			count = AsyncUtil.tryYield(count);
		}
		// empty
		return Integer.MIN_VALUE;
	}

	public int tryPoll() {
		final long rPos = readPos.get();
		if (rPos >= writePos.get()) {
			// empty
			return Integer.MIN_VALUE;
		}
		int idx = (int) (mask & rPos), result = (int) ARRAY_HANDLE.getVolatile(array, idx);
		// A single attempt: losing the CAS to another consumer also reports empty.
		if (result == Integer.MIN_VALUE || !readPos.compareAndSet(rPos, rPos + 1)) {
			// empty or update position failed.
			return Integer.MIN_VALUE;
		}
		ARRAY_HANDLE.setVolatile(array, idx, Integer.MIN_VALUE);

		return result;
	}

	@Override
	public int first() {
		final AtomicLong read = readPos, write = writePos;
		final int localMask = mask;
		long wPos = 0, rPos;
		int count = 0;
		while ((rPos = read.get()) < wPos || rPos < (wPos = write.get())) {
			// Peeks without consuming; another consumer may take the value right after it is read.
			int result = (int) ARRAY_HANDLE.getVolatile(array, (int) (localMask & rPos));
			if (result != Integer.MIN_VALUE) {
				return result;
			}
			count = AsyncUtil.tryYield(count);
		}
		// empty
		return Integer.MIN_VALUE;
	}

	public int capacity() {
		return capacity;
	}

	@Override
	public int size() {
		return (int) (writePos.get() - readPos.get());
	}

	@Override
	public boolean isEmpty() {
		return writePos.get() == readPos.get();
	}
}
