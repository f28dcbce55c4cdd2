/*
 * Single-method hook that hands a request's raw JSON reply text to the caller.
 */
package com.belmerex.common.util;

/**
 * 接口请求的回调，参数为服务器返回的json文本
 */
public interface Callback {
    void onResult(String json);
}
