/*
 * Contract for handlers that each consume one received payload string.
 */
package com.synefen.ferry.strategy.receive;

/**
 * 接收策略
 */
public interface ReceiveStrategy {
    void handle(String data);
}
