/*
 * Spring component whose initialization hook runs once after construction.
 */
package com.synefen.ferry.configs;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class InitConfig {
    @PostConstruct
    private void initConfig() {
    }
}
