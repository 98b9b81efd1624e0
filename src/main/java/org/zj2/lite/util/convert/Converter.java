/*
 * Single-method contract turning one source value into a target value.
 */
package org.zj2.lite.util.convert;

public interface Converter<T, V> {

	/**
	 * 数据转换
	 */
	V convert(T value);
}
