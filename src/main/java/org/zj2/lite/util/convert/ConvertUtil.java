/*
 * Converts values between classes through a registry of converters keyed by a source and target
 * type pair. register updates the exact-pair HashMap and the ordered provider queue under the
 * map's lock and drops the lookup cache. getConverter reads the volatile ConcurrentHashMap cache
 * without locking and fills misses under the same lock, first by exact pair, then by the
 * registered converter whose types fit best. Misses are cached too, as a holder with a null
 * converter. The static block seeds String parsers, date conversions and Number conversions when
 * the class initializes.
 */
package org.zj2.lite.util.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.util.ClassUtils;
import org.zj2.lite.common.util.BooleanUtil;
import org.zj2.lite.common.util.DateUtil;
import org.zj2.lite.common.util.NumUtil;

/**
 * 数据转换工具，按源类型与目标类型查找并缓存转换器
 */
public class ConvertUtil {

	/**
	 * Returned when the value already fits the target type, so the value passes through unchanged.
	 */
	private static final Converter IDENTITY = e -> e;

	// 降低 provider == null 做判断
	private static final ConverterHolder NULL = new ConverterHolder(null, null, null);

	// 降低锁竞争 只承载注册使用
	private static final Map<Long, ConverterHolder> CONVERT_PROVIDER_MAP = new HashMap<>();
	// 降低锁竞争 只承载注册使用
	private static final ConcurrentLinkedQueue<ConverterHolder> CONVERT_PROVIDERS = new ConcurrentLinkedQueue<>();
	// 只承载查询服务
	private static volatile Map<Long, ConverterHolder> cache;

	static {
		// 数字类型转换
		register(v->NumUtil.parse(Byte.class,v), String.class, Byte.class);
		register(v->NumUtil.parse(Short.class,v), String.class, Short.class);
		register(v->NumUtil.parse(Integer.class,v), String.class, Integer.class);
		register(v->NumUtil.parse(Long.class,v), String.class, Long.class);
		register(v->NumUtil.parse(Float.class,v), String.class, Float.class);
		register(v->NumUtil.parse(Double.class,v), String.class, Double.class);
		register(NumUtil::parse, String.class, BigDecimal.class);
		register(BooleanUtil::isTrue, String.class, Boolean.class);
		register(BigInteger::new, String.class, BigInteger.class);
		// 时间格式转换
		register(v-> DateUtil.parseAsDate(v), String.class, Date.class);
		register(v->{
			Date date=DateUtil.parseAsDate(v);
			return date==null?null:new java.sql.Date(date.getTime());
		}, String.class, java.sql.Date.class);
		register(v->{
			Date date=DateUtil.parseAsDate(v);
			return date==null?null:new Time(date.getTime());
		}, String.class, Time.class);
		register(v->{
			Date date=DateUtil.parseAsDate(v);
			return date==null?null:new Timestamp(date.getTime());
		}, String.class, Timestamp.class);
		register(DateUtil::ofDate, LocalDateTime.class, Date.class);
		register(DateUtil::ofDate, LocalDate.class, Date.class);
		register(DateUtil::of, Date.class, LocalDateTime.class);
		register(DateUtil::ofLocalDate, Date.class, LocalDate.class);
		// 大量计算时可能产生装箱陷阱 【数据丢失】需要开发者注意
		register(Number::intValue, Number.class, Integer.class);
		register(Number::longValue, Number.class, Long.class)	;
		register(Number::byteValue, Number.class, Byte.class);
		register(Number::shortValue, Number.class, Short.class);
		register(Number::doubleValue, Number.class, Double.class);
		register(Number::floatValue, Number.class, Float.class);
		register(NumUtil::of, Number.class, BigDecimal.class);
		register(NumUtil::toStr, Number.class, String.class);
	}

	/**
	 * 注册源类型到目标类型的转换器
	 *
	 * @param <T>
	 * @param <V>
	 * @param converter 转换器
	 * @param sourceType 源类型
	 * @param targetType 目标类型
	 */
	public static <T, V> void register(Converter<T, V> converter, Class<T> sourceType, Class<V> targetType) {
		// Same lock as getCache and the miss path of getConverter, so the HashMap and queue never
		// change during a findProvider scan.
		synchronized (CONVERT_PROVIDER_MAP) {
			Class<?> sourceType0 = ClassUtils.resolvePrimitiveIfNecessary(sourceType);
			Class<?> targetType0 = ClassUtils.resolvePrimitiveIfNecessary(targetType);
			Long pairKey = getPairKey(sourceType0, targetType0);
			ConverterHolder holder = new ConverterHolder(converter, sourceType0, targetType0);
			// A re-registered pair replaces the old holder in both structures, so the queue keeps
			// one holder per key and the new one moves to the end of the scan order.
			ConverterHolder previous = CONVERT_PROVIDER_MAP.put(pairKey, holder);

			if (previous != null) {
				CONVERT_PROVIDERS.remove(previous);
			}
			CONVERT_PROVIDERS.add(holder);
			// Discards every cached result, including cached misses, so the next lookup rebuilds
			// from the current registry.
			cache = null;
		}
	}

	/**
	 * 过滤查询转换器
	 *
	 * @param <T>
	 * @param <V>
	 * @param sourceType
	 * @param targetType
	 * @return 返回转换器，找不到可用转换器时返回null
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T, V> Converter<T, V> getConverter(Class<T> sourceType, Class<V> targetType) {
		// Only the target is resolved to its wrapper; e.g. int.class becomes Integer.class so it
		// shares keys with registered wrapper targets.
		Class<?> targetType0 = ClassUtils.resolvePrimitiveIfNecessary(targetType);
		// Spring's isAssignable also accepts primitive and wrapper pairs; a source that already
		// fits skips the cache entirely.
		if(ClassUtils.isAssignable(targetType0,sourceType)){
			return IDENTITY;
		}
		Long pairKey = getPairKey(sourceType, targetType0);
		Map<Long, ConverterHolder> cache = getCache();
		ConverterHolder result = cache.get(pairKey);
		// The first read takes no lock; a miss is computed under the registry lock because
		// findProvider reads the HashMap and queue that register edits.
		if (result == null) {
			synchronized (CONVERT_PROVIDER_MAP) {
				result = cache.computeIfAbsent(pairKey, p -> findProvider(p, sourceType, targetType0));
			}
		}
		// A NULL holder yields a null converter, which is how a missing conversion reaches
		// callers.
		return (Converter<T, V>) result.converter;
	}

	private static Map<Long, ConverterHolder> getCache() {
		Map<Long, ConverterHolder> result = cache;
		if (result == null) {
			synchronized (CONVERT_PROVIDER_MAP) {
				// Rechecked under the lock so callers racing after a register share one new map.
				if ((result = cache) == null) {
					result = cache = new ConcurrentHashMap<>(512);
				}
			}
		}
		return result;
	}

	// 在 synchronized(CONVERT_PROVIDER_MAP) 锁下执行
	// 先查精确注册的转换器，否则选兼容距离最小的转换器，都没有时返回 NULL
	private static ConverterHolder findProvider(Long pairKey, Class<?> sourceType, Class<?> targetType) {
		ConverterHolder result = CONVERT_PROVIDER_MAP.get(pairKey);
		if (result != null) {
			return result;
		}
		int minDistance = Integer.MAX_VALUE;
		result = NULL;
		// The scan follows registration order; a score of 0 stops it, strict < keeps the earliest
		// provider on ties, and -1 entries are skipped.
		for (ConverterHolder provider : CONVERT_PROVIDERS) {
			int distance = provider.support(sourceType, targetType);
			if (distance == 0) {
				result = provider;
				break;
			} else if (distance > -1 && distance < minDistance) {
				minDistance = distance;
				result = provider;
			}
		}
		return result;
	}

	public static <T> T convert(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		// Lookup uses the runtime class, so a subclass value can match a converter registered for
		// its superclass.
		Converter converter = getConverter(value.getClass(), type);
		return converter == null ? null : (T) converter.convert(value);
	}

	private static Long getPairKey(Class<?> sourceType, Class<?> targetType) {
		// Masking keeps a negative hash code from sign-extending: a source hash of -1 fills only
		// the upper 32 bits after the shift, leaving the lower half for the target hash.
		long result = 0xFFFFFFFFL & sourceType.hashCode();
		result <<= 32;
		result |= 0xFFFFFFFFL & targetType.hashCode();
		return result;
	}

	/**
	 * 计算子类型到父类型的距离
	 *
	 * @param superType 父类型
	 * @param sonType 子类型
	 * @return 不兼容返回-1，相同返回0，其余值越小越接近
	 */
	static int compareClass(Class<?> superType,Class<?> sonType){
		// Scores fall in bands: class steps count up from 1, interface walks count up from 2049,
		// and an Object supertype scores 4095 (Integer.MAX_VALUE>>>19).
		if(!superType.isAssignableFrom(sonType)){
			return -1;
		}
		if(superType==sonType){
			return 0;
		}
		if(superType.isInterface()){
			return compareInterface(superType,sonType);
		}else{
			return compareType(superType,sonType);
		}
	}

	static int compareInterface(Class<?> superType,Class<?> sonType){
		int hr=1<<11;
		do{
			hr++;
			// Each step climbs to the superclass while it still implements superType, otherwise to
			// a declared interface extending it; meeting superType itself ends the walk. E.g. B
			// extends A and A declares I: hr is 2049 at B, 2050 at A, result 2050.
			Class<?> next=sonType.getSuperclass();
			if(next==null||!superType.isAssignableFrom(next)){
				next=null;
				for(Class<?> inf:sonType.getInterfaces()){
					if(inf==superType){
						break;
					}
					if(superType.isAssignableFrom(inf)){
						next=inf;
						break;
					}
				}
			}
			sonType=next;
		}while (sonType!=null&&superType.isAssignableFrom(sonType));
		return hr;
	}
	/**
	 * @param superType 父类型
	 * @param sonType 子类型
	 * @return 继承层级距离，superType为Object时返回4095
	 */
	private static int compareType(Class<?> superType,Class<?> sonType){
		if(superType==Object.class){
			return Integer.MAX_VALUE>>>19;
		}
		int hr=0;
		do{
			hr++;
			// Counts superclass steps until leaving superType's subtree, so a direct subclass
			// scores 2: Integer to Number is 1, Number to Object is 2 and ends the loop.
			sonType=sonType.getSuperclass();
		}while (sonType!=null&&superType.isAssignableFrom(sonType));
		return hr;
	}
}
