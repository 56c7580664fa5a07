package com.brivetor.android.sdk.model;

/**
 * The payment query: the transaction detail by transaction id or order id, answered as
 * QueryResponse.
 */
public class QueryRequest extends GetDetailRequest {
	private static final long serialVersionUID = 1L;
}
