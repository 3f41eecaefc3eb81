package com.evdevik.example.web;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lies under com.evdevik..web.., where the pdr aspect applies.
 */
@RestController
public class OrderController {

    @GetMapping("/orders")
    public String list(@RequestParam(defaultValue = "1") int page) {
        return "orders, page " + page;
    }

    @PostMapping("/orders")
    public String submit() throws InterruptedException {
        // stands for slow work, so that a second identical submission meets the lock
        Thread.sleep(2000);
        return "order submitted";
    }
}
