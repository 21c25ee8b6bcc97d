package com.valvilio.android.customer.base.service;

/**
 * The envelope that responses extend, and the shape of a 400 error body. It is not abstract,
 * because Gson builds it directly for error bodies and for calls typed with it. Subclasses
 * declare their own result.
 */
public class AbstractResponse {
    private Integer statusCode;
    private String message;
    private ErrorCode errorCode;

    /**
     * Paging fields, sent only on list responses. offset is the page index that was returned.
     */
    private int offset;
    private boolean hasNext;
    private int count;
    private int totalCount;

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
