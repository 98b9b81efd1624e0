/*
 * Pairs a converter with its wrapper-resolved source and target types and scores its fit to a
 * requested pair: 0 is taken at once, -1 is skipped, and smaller positive scores win.
 */
package org.zj2.lite.util.convert;

class ConverterHolder {
	

	final Converter<Object, Object> converter;

	private final Class<?> sourceType;
	private final Class<?> targetType;

	@SuppressWarnings({"unchecked" })
	ConverterHolder(Converter<?, ?> converter , Class<?> sourceType, Class<?> targetType) {
		this.converter = (Converter<Object, Object> ) converter;
		this.sourceType = sourceType;
		this.targetType = targetType;
	}

	/**
	 * 判断该转换器是否支持给定的源类型与目标类型
	 *
	 * @param sourceType
	 * @param targetType
	 * @return 0表示完全匹配，-1表示不支持，其余值越小证明该转换器越应该优先使用
	 */
	public int support(Class<?> sourceType, Class<?> targetType) {
		// 强一致的最优先 【最快】
		if (this.sourceType == sourceType && this.targetType == targetType) {
			return 0;
		}
		// 源目标至少一个不一致
		if (targetType.isAssignableFrom(this.targetType) && this.sourceType.isAssignableFrom(sourceType)) {
			// Only the source distance is scored, so an identical source with a wider requested
			// target also scores 0.
			return ConvertUtil.compareClass(this.sourceType,sourceType);
		}
		return -1;
	}

}
