/*
 * Immutable holder pairing an error code with a payload and two optional numeric arguments, which
 * the two-argument constructor leaves at zero.
 */
package com.brivetec.finger;

public class Result {
    public final int error;
    public final Object data;
    public final int arg1;
    public final double arg2;

    public Result(int error, Object data) {
        this.error = error;
        this.data = data;
        arg1 = 0;
        arg2 = 0;
    }

    public Result(int error, int arg1, double arg2, Object data) {
        this.error = error;
        this.data = data;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
