/*
 * Unchecked exception that carries a PdrErrorCodeEnum and an extra message. The exception message
 * is always the code's message, or SYSTEM_ERROR's where a null code is guarded, and getErrorCode
 * substitutes SYSTEM_ERROR for a stored null.
 */
package com.evdevik.pdr.client.excetion;

import com.evdevik.pdr.client.enums.PdrErrorCodeEnum;

public class PdrException extends RuntimeException {
    private static final long serialVersionUID = -4897170784097980341L;

    /**
     * A null errorCode is stored as null; only the message falls back to SYSTEM_ERROR.
     */
    public PdrException(PdrErrorCodeEnum errorCode, String extraMsg) {
        super((errorCode == null) ? PdrErrorCodeEnum.SYSTEM_ERROR.getMessage() : errorCode.getMessage());

        this.extraMsg = extraMsg;
        this.errorCode = errorCode;
    }
    /**
     * Dereferences errorCode directly, so it needs a non-null code; the extra message defaults to
     * the code's own message.
     */
    public PdrException(PdrErrorCodeEnum errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
        this.extraMsg =  errorCode.getMessage();
    }

    public PdrException(PdrErrorCodeEnum errorCode, String extraMsg, Throwable cause) {
        super(((errorCode == null) ? PdrErrorCodeEnum.SYSTEM_ERROR.getMessage() : errorCode.getMessage()), cause);

        this.errorCode = errorCode;
        this.extraMsg = extraMsg;
    }

    public PdrException(PdrErrorCodeEnum errorCode, Throwable cause) {
        super(((errorCode == null) ? PdrErrorCodeEnum.SYSTEM_ERROR.getMessage() : errorCode.getMessage()), cause);

        this.errorCode = errorCode;
        this.extraMsg =  errorCode.getMessage();
    }

    /**
     * The message comes from the cause, and extraMsg stays null.
     */
    public PdrException(Throwable cause) {
        super(cause);
        this.errorCode = PdrErrorCodeEnum.SYSTEM_ERROR;
    }

    public PdrErrorCodeEnum getErrorCode() {
        // Covers constructors that stored a null code, so callers never receive null.
        if (null == this.errorCode) {
            return PdrErrorCodeEnum.SYSTEM_ERROR;
        }
        return this.errorCode;
    }

    public String getExtraMsg() {
        return this.extraMsg;
    }

    /**
     * 错误编号信息
     */
    private PdrErrorCodeEnum errorCode;

    /**
     * 额外的提示信息
     */
    private String extraMsg;


}
