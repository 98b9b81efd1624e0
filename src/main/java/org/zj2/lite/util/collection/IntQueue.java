/*
 * Queue of primitive ints that reserves Integer.MIN_VALUE as a no-value marker and offers retrying
 * insertion.
 */
package org.zj2.lite.util.collection;

import org.zj2.lite.util.AsyncUtil;

public interface IntQueue {

	static boolean isNull(int v) {
		return v == Integer.MIN_VALUE;
	}
	
	boolean add(int e);
	
	int poll();
	
	int first();
	
	int size(); 
	
	boolean isEmpty();
	
	default void addSurely(int e) {
		int count = 0;
		while(!add(e))
			count = AsyncUtil.tryYield(count);
    }
	
}
