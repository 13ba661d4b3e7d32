/*
 * Maps each callback key from CommonConstant to a named Spring strategy bean. The map is filled
 * once, when Spring passes in the context. Static getInstance calls only find strategies after
 * that point.
 */
package com.synefen.ferry.strategy.callback;

import com.synefen.ferry.common.CommonConstant;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 接收回调策略工厂，按 CommonConstant 的key取得Spring中的策略bean（代理，@Async生效）
 */
@Component
public class ReceiveCallbackStrategyFactory implements ApplicationContextAware {

    /**
     * Static, so callers need no factory instance. A second context would overwrite the entries
     * under the same three keys.
     */
    private static final Map<String, ReceiveCallbackStrategy> STRATEGY_MAP = new HashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Beans are fetched by name and type. A missing or mistyped bean throws BeansException and
        // fails context startup.
        STRATEGY_MAP.put(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_TASK_FILE, applicationContext.getBean("receiveTaskFileCallbackStrategy", ReceiveCallbackStrategy.class));
        STRATEGY_MAP.put(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_DETAIL_FILE, applicationContext.getBean("receiveDetailFileCallbackStrategy", ReceiveCallbackStrategy.class));
        STRATEGY_MAP.put(CommonConstant.RECEIVE_CALLBACK_STRATEGY_KEY_FERRY_COMPLETE, applicationContext.getBean("receiveFerryCompleteCallbackStrategy", ReceiveCallbackStrategy.class));
    }

    /**
     * Returns null for an unregistered key, or when called before setApplicationContext has run.
     */
    public static ReceiveCallbackStrategy getInstance(String key) {
        return STRATEGY_MAP.get(key);
    }
}
