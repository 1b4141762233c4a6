/*
 * Carries one page request and its result. The page size and page number are fixed at
 * construction, and the content is set afterwards by the service running the query. Content stays
 * null until then.
 */
package com.cysano.foxdb.engine;

import java.util.List;

/**
 * One page of a paged query: the caller gives the page size and the page number (from 1), the
 * service that runs the query fills in the content.
 */
public class Pager<T> {

	private final int pageSize;
	private final int currentPage;
	private List<T> content;

	public Pager(int pageSize, int currentPage) {
		this.pageSize = pageSize;
		this.currentPage = currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content;
	}
}
