/*
 * Holds references in a fixed array used as a last-in-first-out stack, guarded by one
 * AtomicInteger whose low 31 bits are the element count and whose sign bit is a lock held during
 * each add or poll. A writer CASes in the lock together with the new count, writes or clears its
 * slot, then stores the unlocked count. A null slot means empty, which is why null elements are
 * refused and why poll, tryPoll and first return null when nothing is available.
 */
package org.zj2.lite.util.collection;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicInteger;

import org.zj2.lite.common.Concurrency;
import org.zj2.lite.common.util.NumUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 栈的工作模式缓存器 放入取出之间可以稍微令一个线程先将元素安全填充 在取出 否则无法实现多线程进行读写操作了
 *
 * @param <E>
 */
public class StackReferenceArray<E> implements ReferenceQueue<E>, Concurrency {
	private static final VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(Object[].class);
	protected final Object[] array;
	protected final AtomicInteger flagPos;
	protected final int capacity;

	public StackReferenceArray(int capacity) {
		capacity = NumUtil.plus.ceilPower2(capacity);
		// The array's default null elements already serve as the empty marker, so no fill is
		// needed.
		this.array = new Object[capacity];
		this.flagPos = new AtomicInteger(0);
		this.capacity = capacity;
	}

	/**
	 * 队列未满时添加元素 ,仅仅增加数据到队尾
	 *
	 * @param e 待添加元素，不能为null
	 * @return 添加成功返回true，队列满返回false；e==null时抛出异常
	 */
	@Override
	public boolean add(E e) {
		if(e==null){
			// null is reserved to mark empty slots and empty results.
			throw new NullPointerException("element is null");
		}
		Object[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		final int localCapacity = capacity;
		int count = 0;
		/** 获取新坑位 */
		for (;;) {
			int oldValue = localFlagPos.get();
			int idx = (oldValue & Integer.MAX_VALUE);
			// Full when the count, read even while locked, has reached capacity; the mask keeps
			// idx from going negative.
			if (idx < 0 || idx >= localCapacity) {
				return false;
			}
			// Only an unlocked value is CASed; e.g. count 5 becomes Integer.MIN_VALUE|6, claiming
			// slot 5 before the element is written, and set(idx+1) afterwards releases the lock.
			if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE | (idx+1))) {
				/** 放入新元素到新坑位 */
				ARRAY_HANDLE.setVolatile(localArray, idx, e);
				/** 释放标识位 */
				localFlagPos.set(idx+1);
				return true;
			}
			count = AsyncUtil.tryYield(count);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public E poll() {
		Object[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		int count=0;
		for(;;){
			int oldValue = localFlagPos.get();
			int idx = (oldValue & Integer.MAX_VALUE);
			if (idx == 0) {
				return null;
			}
			// getAndSet to null drops the slot's reference and restores the empty marker before
			// the lock is released with the smaller count.
			if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE|(idx-=1))) {
				/** 获取数据释放该下标 */
				Object result=ARRAY_HANDLE.getAndSet(localArray,idx,null);
				/** 释放标识位 */
				localFlagPos.set(idx);
				return (E)result;
			}
			count = AsyncUtil.tryYield(count);
		}
	}

	@SuppressWarnings("unchecked")
	public E tryPoll() {
		AtomicInteger localFlagPos = flagPos;
		int oldValue = localFlagPos.get();
		int idx = (oldValue & Integer.MAX_VALUE);
		if (idx == 0) {
			return null;
		}
		// One attempt only: a held lock or lost CAS returns null just as an empty stack does.
		if (oldValue>-1&&localFlagPos.compareAndSet(oldValue, Integer.MIN_VALUE|(idx-=1))) {
			/** 获取数据释放该下标 */
			Object result=ARRAY_HANDLE.getAndSet(array,idx,null);
			/** 释放标识位 */
			localFlagPos.set(idx);
			return (E)result;
		}
		return null;
	}

	/**
	 * 检测队列首个元素数据
	 *
	 * @return 返回队首元素数据【不会出列】 如果返回null 代表元素为空
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E first() {
		/** 仅仅只读本地引用已减低 读半栅栏【acquire】 操作次数【降低】 */
		Object[] localArray = array;
		AtomicInteger localFlagPos = flagPos;
		int count=0;
		for(;;){
			int idx = (localFlagPos.get() & Integer.MAX_VALUE);
			if (idx == 0) {
				return null;
			}
			/** 读取栈顶数据 */
			Object result=ARRAY_HANDLE.getVolatile(localArray,idx-1);
			// A null top slot can be one an add has reserved but not yet filled, so the loop
			// yields and rereads rather than returning.
			if(result!=null){
				return (E)result;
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
