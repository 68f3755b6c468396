/*
 * An immutable code and message pair implementing MxBaseError, with an optional mutable reason
 * attached through bindReason.
 */
package com.lanmelix.common;

public class MxError implements MxBaseError {

    public static final MxError Undefined = new MxError(Integer.MIN_VALUE, "Undefined");

    public static final MxError Success = new MxError(0, "Success");

    /**
     * 错误码
     */
    private final int Code;

    /**
     * 错误信息
     */
    private final String Message;

    private String SpecificReason;

    public MxError(int Code, String Message) {
        this.Code = Code;
        this.Message = Message;
    }

    /**
     * 设置具体错误
     */
    public MxError bindReason(String Specific) {
        // Mutates and returns this same instance, so binding a reason on a shared constant changes
        // the reason that every holder of it sees.
        SpecificReason = Specific;
        return this;
    }

    /**
     * 错误码
     */
    @Override
    public int getCode() {
        return Code;
    }

    /**
     * 错误信息
     */
    @Override
    public String getMessage() {
        return Message;
    }

    @Override
    public String getErrorData() {
        return SpecificReason;
    }
}
