/*
 * Wraps a parsed map as a BaseResponse. The no-argument constructor starts an empty HashMap, and a
 * given map is held as is, not copied.
 */
package com.aldevex.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A server answer that is a map of items by key.
 *
 * @param <K> the key type
 * @param <V> the item type
 */
public class ApiTypeResultMap<K, V> extends BaseResponse {

	private final Map<K, V> resultList;

	public ApiTypeResultMap() {
		this(new HashMap<K, V>());
	}

	public ApiTypeResultMap(Map<K, V> resultList) {
		this.resultList = resultList;
	}

	public Map<K, V> getResultList() {
		return resultList;
	}
}
