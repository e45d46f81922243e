/*
 * Carries the outcome of an operation: a value of the given type, an exception, or both at once,
 * with hasError true only when an exception has been set.
 */
package com.aldevex.chat;

public class OperationResult<ResultType> {
    private Exception exception;
    private ResultType value;

    public OperationResult() {

    }

    public void setValue(ResultType value) {
        this.value = value;
    }

    public ResultType getValue() {
        return value;
    }

    public boolean hasError() {
        return this.exception != null;
    }

    public OperationResult(ResultType result) {
        this.value = result;
    }

    public Exception getError() {
        return this.exception;
    }

    public void setError(Exception exception) {
        this.exception = exception;
    }
}
