/*
 * Keeps long values in a fixed array used as a last-in-first-out stack, with one AtomicInteger
 * serving as both size and lock. The low 31 bits of flagPos hold the element count and the sign
 * bit marks that an add or poll owns the top. Each writer CASes the sign bit on together with the
 * new count, touches its slot, then stores the plain count back. Long.MIN_VALUE marks an empty
 * slot and is returned when nothing is available, so it cannot be stored.
 */
package org.zj2.lite.util.collection;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.zj2.lite.common.Concurrency;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 线程安全 默认保证线程安全
 *
 */
public class StackLongArray implements LongQueue, Concurrency {
	/**
	 * Element handle giving volatile writes, volatile reads and atomic getAndSet on single slots
	 * of the long array.
	 */
	private static final VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(long[].class);
	protected final long[] array;
	protected final AtomicInteger flagPos;
	protected final int capacity;

	public StackLongArray(int capacity) {
		capacity = NumUtil.plus.ceilPower2(capacity);
		this.array = new long[capacity];
		// Slots start at the empty marker so first can tell an unwritten slot from data.
		Arrays.fill(this.array, Long.MIN_VALUE);
		this.flagPos = new AtomicInteger(0);
		this.capacity = capacity;
	}

	/**
	 * 队列未满时添加元素 ,仅仅增加数据到队尾
	 *
	 * @param e 待添加元素，不能为Long.MIN_VALUE
	 * @return 添加成功返回true，队列满返回false；e==Long.MIN_VALUE时抛出异常
	 */
	@Override
	public boolean add(long e) {
		if(e==Long.MIN_VALUE){
			throw new UnsupportedOperationException();
		}
		long[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		final int localCapacity = capacity;
		int count = 0;
		/** 获取新坑位 */
		for (;;) {
			int oldValue = localFlagPos.get();
			// Masking off the sign bit gives the count even while another thread holds the lock;
			// e.g. 0x80000003 reads as 3, so a full stack is reported without waiting.
			int idx = (oldValue & Integer.MAX_VALUE);
			if (idx < 0 || idx >= localCapacity) {
				return false;
			}
			// A negative oldValue means another add or poll is mid-way, so only an unlocked value
			// is CASed; with count 2 it becomes Integer.MIN_VALUE|3, reserving slot 2 before the
			// value is written.
			if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE | (idx+1))) {
				/** 放入新元素到新坑位 */
				ARRAY_HANDLE.setVolatile(localArray, idx, e);
				/** 释放标识位 */
				localFlagPos.set(idx+1);
				return true;
			}
			// On a held lock or lost CAS, back off through AsyncUtil.tryYield with the running
			// attempt count, then reread.
			count = AsyncUtil.tryYield(count);
		}
	}

	@Override
	public long poll() {
		long[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		int count=0;
		for(;;){
			int oldValue = localFlagPos.get();
			int idx = (oldValue & Integer.MAX_VALUE);
			if (idx == 0) {
				return Long.MIN_VALUE;
			}
			// The locked value already carries the decremented count, and idx now names the top
			// slot, which getAndSet empties back to the marker.
			if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE|(idx-=1))) {
				/** 获取数据释放该下标 */
				long result=(long)ARRAY_HANDLE.getAndSet(localArray,idx,Long.MIN_VALUE);
				/** 释放标识位 */
				localFlagPos.set(idx);
				return result;
			}
			count = AsyncUtil.tryYield(count);
		}
	}


	/**
	 * Single-attempt poll: returns Long.MIN_VALUE both when empty and when the lock is held or the
	 * CAS fails, so that value does not prove the stack is empty.
	 */
	public long tryPoll() {
		AtomicInteger localFlagPos = flagPos;
		int oldValue = localFlagPos.get();
		int idx = (oldValue & Integer.MAX_VALUE);
		if (idx == 0) {
			return Long.MIN_VALUE;
		}
		if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE|(idx-=1))) {
			/** 获取数据释放该下标 */
			long result=(long)ARRAY_HANDLE.getAndSet(array,idx,Long.MIN_VALUE);
			/** 释放标识位 */
			localFlagPos.set(idx);
			return result;
		}
		return Long.MIN_VALUE;
	}

	/**
	 * 检测队列首个元素数据
	 *
	 * @return 返回队首元素数据【不会出列】 如果返回Long.MIN_VALUE 代表元素为空
	 */
	@Override
	public long first() {
		/** 仅仅只读本地引用已减低 读半栅栏【acquire】 操作次数【降低】 */
		long[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		int count=0;
		for(;;){
			int idx = (localFlagPos.get() & Integer.MAX_VALUE);
			if (idx == 0) {
				return Long.MIN_VALUE;
			}
			/** 读取栈顶数据 */
			long result=(long)ARRAY_HANDLE.getVolatile(localArray,idx-1);
			// The count may include a slot an add has reserved but not yet written, so the empty
			// marker means reread rather than empty.
			if(result!=Long.MIN_VALUE){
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
		return flagPos.get() & Integer.MAX_VALUE;
	}

	@Override
	public boolean isEmpty() {
		return (flagPos.get()  & Integer.MAX_VALUE)==0;
	}
}
