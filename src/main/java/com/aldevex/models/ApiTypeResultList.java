/*
 * Wraps a parsed list as a BaseResponse; the list is held as given, so the mappers' ArrayLists
 * reach callers unchanged.
 */
package com.aldevex.models;

import java.util.List;

/**
 * A server answer that is a list of items.
 *
 * @param <T> the item type
 */
public class ApiTypeResultList<T> extends BaseResponse {

	private final List<T> resultList;

	public ApiTypeResultList(List<T> resultList) {
		this.resultList = resultList;
	}

	public List<T> getResultList() {
		return resultList;
	}
}
