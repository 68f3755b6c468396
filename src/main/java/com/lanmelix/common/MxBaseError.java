package com.lanmelix.common;

/**
 * 错误格式接口
 */
public interface MxBaseError {

    /**
     * 错误码
     *
     * @return 错误码
     */
    int getCode();

    /**
     * 错误信息
     *
     * @return 错误信息
     */
    String getMessage();


    /**
     * 错误数据
     *
     * @return 错误数据
     */
    String getErrorData();
}
