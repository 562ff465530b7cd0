/*
 * String keys used as metric tag names, so code sharing a tag spells it the same way.
 */
package com.meltatia.metrics;

public interface MetricTags {
	String NAME = "name";
	String VALUE = "value";
	String ERROR = "error";
	String ERROR_CODE = "errorCode";
	String REPLY_TO = "replyTo";
	String DB_TX_COUNT = "dbTxCount";
	String METHOD = "method";
	String TYPE = "type";
	String OPERATION = "operation";
	
}
