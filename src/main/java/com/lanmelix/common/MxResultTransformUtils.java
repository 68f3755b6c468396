/*
 * Maps a successful result's data through MxFun into a new success result; a failure passes on its
 * sw1, code and message without data.
 */
package com.lanmelix.common;

public class MxResultTransformUtils {

    public static <From, To> MxResult<To> map(MxResult<From> source, MxFun<From, To> fun) {
        if (source.isSuccess()) {
            To convert = fun.convert(source.getData());
            return MxResult.CreateSuccess(convert);
        } else {
            return MxResult.CreateFail(source.getSw1(), source.getCode(), source.getMsg());
        }
    }
}
