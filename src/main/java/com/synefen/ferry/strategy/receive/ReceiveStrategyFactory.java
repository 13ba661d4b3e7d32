/*
 * Registers the task-file and detail-file receive strategies under their CommonConstant keys. It
 * gets them by bean name when Spring sets the context, and serves them statically.
 */
package com.synefen.ferry.strategy.receive;

import com.synefen.ferry.common.CommonConstant;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 接收策略工厂，按 CommonConstant 的key取得Spring中的策略bean（代理，@Async生效）
 */
@Component
public class ReceiveStrategyFactory implements ApplicationContextAware {

    private static final Map<String, ReceiveStrategy> STRATEGY_MAP = new HashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        STRATEGY_MAP.put(CommonConstant.RECEIVE_STRATEGY_KEY_TASK_FILE, applicationContext.getBean("receiveTaskFileStrategy", ReceiveStrategy.class));
        STRATEGY_MAP.put(CommonConstant.RECEIVE_STRATEGY_KEY_DETAIL_FILE, applicationContext.getBean("receiveDetailFileStrategy", ReceiveStrategy.class));
    }

    /**
     * Returns null for any key other than the two registered, or before the context is set.
     */
    public static ReceiveStrategy getInstance(String key) {
        return STRATEGY_MAP.get(key);
    }
}
