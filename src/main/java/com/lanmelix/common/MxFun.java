/*
 * Single-method converter from one type to another, used by MxResultTransformUtils to map result
 * data.
 */
package com.lanmelix.common;

public interface MxFun<From, To> {

    To convert(From from);
}
