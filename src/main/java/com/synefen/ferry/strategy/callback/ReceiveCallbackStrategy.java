/*
 * Contract for handlers that each consume one receive-callback payload string.
 */
package com.synefen.ferry.strategy.callback;

/**
 * 接收回调策略
 */
public interface ReceiveCallbackStrategy {
    void handle(String data);
}
