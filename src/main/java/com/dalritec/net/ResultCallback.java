/*
 * Single hook through which a finished request delivers its outcome.
 */
package com.dalritec.net;

// 请求结果回调，请求失败时 result 为 null
public interface ResultCallback {
    void onResult(Object result);
}
