/*
 * Drives the duplicate-request aspect through MockMvc against a test controller whose calls can be
 * held open, so that a second request arrives while the first is still inside the controller. With
 * close.pdr.switch=false, an identical request under the same token is refused with
 * DUPLICATE_REQUEST, and a request with no token is refused with INVALID_TOKEN. Both refusals
 * surface as a NestedServletException wrapping PdrException. The nested classes show that an
 * excluded URL prefix, or an unset switch, lets a tokenless request through.
 */
package com.evdevik.pdr.client.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evdevik.pdr.client.enums.PdrErrorCodeEnum;
import com.evdevik.pdr.client.excetion.PdrException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.NestedServletException;

@SpringBootTest(properties = "close.pdr.switch=false")
@AutoConfigureMockMvc
class CommonPdrAspectTest {

    /**
     * A cached pool runs each held request on its own thread while the test thread sends the
     * competing one.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    @Autowired
    private MockMvc mvc;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(OrderController.class)
    static class App {
    }

    @RestController
    static class OrderController {
        /** When set, the next call waits on it, holding its lock. */
        static final AtomicReference<CountDownLatch> HOLD = new AtomicReference<>();
        /**
         * Released once per held call on entering handle, so the test knows the first request is
         * past the aspect and inside the controller before it sends the second.
         */
        static final Semaphore ENTERED = new Semaphore(0);

        @PostMapping("/orders")
        public String submit() throws InterruptedException {
            return handle();
        }

        @GetMapping("/orders")
        public String query() throws InterruptedException {
            return handle();
        }

        private String handle() throws InterruptedException {
            // getAndSet(null) lets only one call take the latch, so competing and later requests
            // return at once.
            CountDownLatch release = HOLD.getAndSet(null);
            if (release != null) {
                ENTERED.release();
                // The bounded wait keeps the worker from hanging forever if a test never counts
                // down.
                release.await(10, TimeUnit.SECONDS);
            }
            return "ok";
        }
    }

    /**
     * HOLD is armed before submitting so that the submitted request takes the latch; tryAcquire
     * fails the test if that request does not enter within 10 seconds.
     */
    private Future<MvcResult> holding(RequestBuilder request, CountDownLatch release) throws Exception {
        OrderController.HOLD.set(release);
        Future<MvcResult> call = EXECUTOR.submit(() -> mvc.perform(request).andReturn());
        assertTrue(OrderController.ENTERED.tryAcquire(10, TimeUnit.SECONDS));
        return call;
    }

    /**
     * MockMvc rethrows the aspect's exception wrapped in NestedServletException, so the cause is
     * cast to PdrException to read its code.
     */
    private void assertRefused(RequestBuilder request, PdrErrorCodeEnum code) {
        NestedServletException e = assertThrows(NestedServletException.class, () -> mvc.perform(request));
        assertEquals(code, ((PdrException) e.getCause()).getErrorCode());
    }

    /**
     * The aspect reads the token from the loginToken header.
     */
    private static MockHttpServletRequestBuilder order(MockHttpServletRequestBuilder request, String token) {
        return request.header("loginToken", token);
    }

    @Test
    void identicalPostIsRefusedWhileTheFirstRunsAndProceedsAfterIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Future<MvcResult> first = holding(order(post("/orders"), "user1"), release);
        assertRefused(order(post("/orders"), "user1"), PdrErrorCodeEnum.DUPLICATE_REQUEST);
        release.countDown();
        assertEquals("ok", first.get(10, TimeUnit.SECONDS).getResponse().getContentAsString());
        // Once the first request has finished, the same post proceeds, so completion frees the
        // key.
        mvc.perform(order(post("/orders"), "user1")).andExpect(status().isOk());
    }

    @Test
    void tokenIsTheHeaderElseTheLowercasedCookieAndNoExcludeByDefault() throws Exception {
        // No header and no cookie gives INVALID_TOKEN.
        assertRefused(post("/orders"), PdrErrorCodeEnum.INVALID_TOKEN);
        CountDownLatch release = new CountDownLatch(1);
        // Cookie value USER2 and header value user2 count as the same token, so the cookie is the
        // fallback and is lowercased; the clash also shows that /orders is not excluded by
        // default.
        Future<MvcResult> first = holding(post("/orders").cookie(new Cookie("PDR_SESSION", "USER2")), release);
        assertRefused(order(post("/orders"), "user2"), PdrErrorCodeEnum.DUPLICATE_REQUEST);
        release.countDown();
        first.get(10, TimeUnit.SECONDS);
    }

    @Test
    void getIsKeyedOnItsQueryAndToken() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Future<MvcResult> first = holding(order(get("/orders").param("q", "1"), "user3"), release);
        // The same query under the same token collides, while a different q, or another token,
        // makes a different key and goes through while the first is still held.
        assertRefused(order(get("/orders").param("q", "1"), "user3"), PdrErrorCodeEnum.DUPLICATE_REQUEST);
        mvc.perform(order(get("/orders").param("q", "2"), "user3")).andExpect(status().isOk());
        mvc.perform(order(get("/orders").param("q", "1"), "user4")).andExpect(status().isOk());
        release.countDown();
        first.get(10, TimeUnit.SECONDS);
    }

    @Nested
    @SpringBootTest(properties = {"close.pdr.switch=false", "pdr.client.excludedUrls=/ord"})
    class ExcludedPrefix {
        @Autowired
        private MockMvc mvc;

        @Test
        void proceedsWithoutToken() throws Exception {
            mvc.perform(post("/orders")).andExpect(status().isOk());
        }
    }

    @Nested
    @SpringBootTest
    class SwitchAbsent {
        @Autowired
        private MockMvc mvc;

        @Test
        void proceedsWithoutToken() throws Exception {
            mvc.perform(post("/orders")).andExpect(status().isOk());
        }
    }
}
