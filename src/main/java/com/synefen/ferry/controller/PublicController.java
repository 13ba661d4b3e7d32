/*
 * Serves the bound scheduling settings over HTTP: a GET to /config returns the injected
 * SchedulingConfig bean, and Spring writes it out as the response body.
 */
package com.synefen.ferry.controller;

import com.synefen.ferry.configs.SchedulingConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PublicController {
    private static final Logger log = LoggerFactory.getLogger(PublicController.class);
    @Autowired
    private SchedulingConfig schedulingConfig;

    @GetMapping("/config")
    public SchedulingConfig config() {
        // Returns the shared bean itself, so callers see its current property values.
        return schedulingConfig;
    }
}
