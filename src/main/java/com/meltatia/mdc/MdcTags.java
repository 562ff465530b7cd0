package com.meltatia.mdc;

public interface MdcTags {

  /**
   * Keys under which values are put into the logging MDC. The strings, not the constant names,
   * appear in output, so changing a value changes the key that readers of that output must match.
   */
  public static final String 
      MDC_OPERATION = "operation", // operation of context
      MDC_ROUTING_KEY = "routingKey", // routing key associated with event bus message
      MDC_TRACE_ID = "traceId", // identifier of trace
      MDC_BROWSER = "browser", // browser
      MDC_MESSAGE_ID = "messageId", // message identifier
      MDC_BATCH_ID = "batchId", // batch identifier
      MDC_BATCH_TOOK = "batchTook", // batch took
      MDC_TOPIC = "topic", // topic name
      MDC_PARITION = "partition", // partition number
      MDC_OFFSET = "offset", // record offset
      MDC_TOOK = "took", // took
      MDC_STATUS = "status", // status of result
      MDC_ASN = "asn", // autonomous system number
      MDC_ASN_ORG = "asnOrg", // autonomous system organization
      MDC_REMOTE_IP = "remoteIp", // remote ip address
      MDC_ERROR_CLASS = "error", // class of error
      MDC_ERROR_CODE = "errorCode", // error code
      MDC_PATH = "path", // HTTP path
      MDC_METHOD = "method", // HTTP method
      MDC_STATUS_CODE = "statusCode", // status code
      MDC_BRAND_NAME = "brandName", // brand
      MDC_OPERATOR = "operator", // operator
      MDC_REPLY_TO = "replyTo", // reply to
      MDC_TIMEOUT = "timeout", // timeout
      MDC_COUNTERPARTY = "counterparty", // counterparty
      MDC_TRANSACTION_ID = "transactionId", // transaction identifier
      MDC_QUERY_LABEL = "queryLabel"; // query label
}
