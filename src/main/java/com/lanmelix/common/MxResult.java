/*
 * An immutable result that carries an int code, a message, an sw1 value and typed data, where code
 * 0 means success. The Create factories build results either from raw values or from an
 * MxBaseError, folding any bound reason into the message, and CreateFail and CreateSuccess are
 * thin wrappers over them. A null error or null source result yields the Undefined result, whose
 * code is Integer.MIN_VALUE.
 */
package com.lanmelix.common;

import android.text.TextUtils;

/**
 *  执行结果数据
 */
@SuppressWarnings("unused")
public class MxResult<T> {
    private final int code;
    private final String msg;
    /**
     * This is -1 from the constructors that don't take it, but 0 when the result is built from an
     * MxBaseError without an explicit sw1.
     */
    private final int sw1;
    private final T data;

    /**
     * Private default used by Create(), giving code Integer.MIN_VALUE, message "Undefined", sw1 -1
     * and no data.
     */
    private MxResult() {
        this(MxError.Undefined.getCode(), MxError.Undefined.getMessage());
    }

    public MxResult(int responseCode, String responseMsg) {
        this(responseCode, responseMsg, null);
    }

    public MxResult(int responseCode, String responseMsg, T responseData) {
        this(responseCode, responseMsg, -1, responseData);
    }

    public MxResult(int responseCode, String responseMsg, int sw1, T responseData) {
        this.code = responseCode;
        this.msg = responseMsg;
        this.sw1 = sw1;
        this.data = responseData;
    }

    public static <T> MxResult<T> Create(MxBaseError mxBaseError) {
        return Create(0, mxBaseError);
    }

    /**
     * If reason "len" is bound to PARAMETER_ERROR, the result has code -524030 and message
     * "PARAMETER ERROR,len". A null or empty reason leaves the message unchanged, and data is
     * always null.
     */
    public static <T> MxResult<T> Create(int sw1, MxBaseError mxBaseError) {
        if (mxBaseError != null) {
            if (TextUtils.isEmpty(mxBaseError.getErrorData())) {
                return MxResult.Create(mxBaseError.getCode(), mxBaseError.getMessage(), sw1, null);
            } else {
                return MxResult.Create(mxBaseError.getCode(), mxBaseError.getMessage() + "," + mxBaseError.getErrorData(), sw1, null);
            }
        }else {
            return MxResult.Create();
        }
    }

    public static <T> MxResult<T> Create() {
        return new MxResult<>();
    }

    public static <T> MxResult<T> Create(int responseCode, String responseMsg, T responseData) {
        return new MxResult<>(responseCode, responseMsg, responseData);
    }

    public static <T> MxResult<T> Create(int responseCode, String responseMsg) {
        return new MxResult<>(responseCode, responseMsg, null);
    }

    public static <T> MxResult<T> Create(int responseCode, String responseMsg, int sw1, T responseData) {
        return new MxResult<>(responseCode, responseMsg, sw1, responseData);
    }

    public static <T> MxResult<T> CreateFail(MxBaseError mxBaseError) {
        return Create(mxBaseError);
    }

    public static <T> MxResult<T> CreateFail(int sw1, MxBaseError mxBaseError) {
        return Create(sw1, mxBaseError);
    }

    public static <T> MxResult<T> CreateFail(int responseCode, String responseMsg) {
        return Create(responseCode, responseMsg, null);
    }

    public static <T> MxResult<T> CreateFail(int sw1, int responseCode, String responseMsg) {
        return Create(responseCode, responseMsg, sw1, null);
    }

    /**
     * Keeps only the code and message, so sw1 resets to -1 and data is dropped; a successful
     * source still produces code 0.
     */
    public static <T> MxResult<T> CreateFail(MxResult<?> response) {
        if (response == null) {
            return Create();
        }

        return CreateFail(response.getCode(), response.getMsg());
    }

    public static <T> MxResult<T> CreateSuccess(T data) {
        return Create(MxError.Success.getCode(), MxError.Success.getMessage(), data);
    }

    public static <T> MxResult<T> CreateSuccess() {
        return Create(MxError.Success.getCode(), MxError.Success.getMessage(), null);
    }


    /**
     * Copies code, sw1 and data from the source and replaces only the message; the code is not
     * forced to success.
     */
    public static <T> MxResult<T> CreateSuccess(MxResult<T> response, String msg) {
        if (response == null) {
            return Create();
        }

        return MxResult.Create(response.getCode(), msg, response.getSw1(), response.getData());
    }

    /**
     * Null-tolerant form of isSuccess that returns false for null.
     */
    public static boolean isSuccess(MxResult<?> response) {
        if (response == null) {
            return false;
        }

        return response.isSuccess();
    }

    public boolean isSuccess() {
        return code == MxError.Success.getCode();
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getSw1() {
        return sw1;
    }

    public T getData() {
        return data;
    }


    /**
     * sw1 is left out, and data appears only when it is non-null.
     */
    @Override
    public String toString() {
        return "{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                (data == null ? "" : ", data=" + data) +
                '}';
    }
}
