/*
 * Adds no members to KeyValue and only gives the pair a separate serializable type.
 */
package com.brivetor.android.sdk.model;

/**
 * 
 * 
 * 通用字段类
 */
public class KeyValueItem extends KeyValue {
	private static final long serialVersionUID = -870443302332063002L;
}
