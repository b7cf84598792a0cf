/*
 * Hooks called around a request task's run, each receiving that task.
 */
package com.dalritec.net;

// 请求监听：开始于请求执行前，结束于结果回调之后
public interface TaskListener {
    void onStart(RequestTask task);

    void onFinish(RequestTask task);
}
