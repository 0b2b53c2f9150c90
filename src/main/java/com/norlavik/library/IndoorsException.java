package com.norlavik.library;

/**
 * An error of the positioning service; travels between service and client in a Bundle.
 */
public class IndoorsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public IndoorsException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public IndoorsException(String message) {
        super(message);
        this.errorCode = ErrorCode.GENERAL_ERROR;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
