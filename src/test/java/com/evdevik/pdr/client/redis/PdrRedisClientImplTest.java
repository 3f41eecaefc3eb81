package com.evdevik.pdr.client.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevik.pdr.client.config.PdrConfiguration;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import redis.clients.jedis.Jedis;

class PdrRedisClientImplTest {

    /**
     * Must match the Redis server's password; the raw Jedis check in expiryAndDeletion
     * authenticates with it too.
     */
    private static final String PASSWORD = "pdr-test";

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(PdrConfiguration.class))
            .withPropertyValues("login.session.key=PDR_SESSION");

    private interface ClientTest {
        void run(PdrRedisClient client) throws Exception;
    }

    /**
     * Base helper: fixes the URL, then applies the given properties, so a caller picks which
     * password property to set; it clears no key.
     */
    private void withClient(ClientTest test, String... properties) {
        runner.withPropertyValues("redis.url=redis://127.0.0.1:16379").withPropertyValues(properties)
                .run(context -> test.run(context.getBean(PdrRedisClient.class)));
    }

    private void withClient(ClientTest test) {
        // Deleting pdr-test before the body starts each test from a missing key, whatever an
        // earlier or failed run left behind.
        withClient(client -> {
            client.delKey("pdr-test");
            test.run(client);
        }, "spring.redis.password=" + PASSWORD);
    }

    @Test
    void hashFieldsAreWrittenAndUpdated() {
        withClient(client -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("userId", "u1");
            fields.put("loginTime", "2017-09-20 12:12:12");
            assertTrue(client.addHmsetKey("pdr-test", fields));
            assertEquals(fields, client.getHmsetKeyValues("pdr-test"));
            // Updating an existing field answers true; a new field answers false yet is still
            // written, as the later read of phone shows.
            assertTrue(client.updateHmsetField("pdr-test", "loginTime", "2017-10-23 12:12:12"));
            assertFalse(client.updateHmsetField("pdr-test", "phone", "123"));
            assertEquals("2017-10-23 12:12:12", client.getHmsetKeyValues("pdr-test").get("loginTime"));
            assertEquals("123", client.getHmsetKeyValues("pdr-test").get("phone"));
        });
    }

    @Test
    void expiryAndDeletion() {
        withClient(client -> {
            String inAnHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600_000));
            // Before the hash exists, setExpireTime answers false even for a valid date.
            assertFalse(client.setExpireTime("pdr-test", inAnHour));
            client.addHmsetKey("pdr-test", Collections.singletonMap("userId", "u1"));
            // With the key present, a string that does not fit the yyyy-MM-dd HH:mm:ss form still
            // answers false.
            assertFalse(client.setExpireTime("pdr-test", "tomorrow"));
            assertTrue(client.setExpireTime("pdr-test", inAnHour));
            // Reads the TTL over a raw connection; because the formatted date drops milliseconds,
            // an expiry one hour ahead leaves at most 3600 seconds, and the lower bound of 3500
            // allows for time spent before the check.
            try (Jedis jedis = new Jedis("127.0.0.1", 16379)) {
                jedis.auth(PASSWORD);
                long ttl = jedis.ttl("pdr-test");
                assertTrue(ttl > 3500 && ttl <= 3600, "ttl " + ttl);
            }
            // delKey answers true only when a key was actually removed, so the second delete
            // answers false.
            assertTrue(client.delKey("pdr-test"));
            assertFalse(client.delKey("pdr-test"));
        });
    }

    @Test
    void setMembersAreAddedAndRemoved() {
        withClient(client -> {
            assertTrue(client.addSetData("pdr-test", new String[] {"a"}));
            client.addSetData("pdr-test", new String[] {"b"});
            assertEquals(new HashSet<>(Arrays.asList("a", "b")), client.getSetData("pdr-test"));
            assertTrue(client.removeSetData("pdr-test", new String[] {"a"}));
            assertEquals(Collections.singleton("b"), client.getSetData("pdr-test"));
        });
    }

    @Test
    void lockIsReleasedOnlyByItsHolder() {
        withClient(client -> {
            // The lock is taken only while the key is free; a release by a different holder fails
            // and leaves it held, so other's second attempt still fails until holder releases.
            assertTrue(client.lock("pdr-test", "holder", 3000));
            assertFalse(client.lock("pdr-test", "other", 3000));
            assertFalse(client.releaseLock("pdr-test", "other"));
            assertFalse(client.lock("pdr-test", "other", 3000));
            assertTrue(client.releaseLock("pdr-test", "holder"));
            assertTrue(client.lock("pdr-test", "other", 3000));
        });
    }

    @Test
    void withoutRedisUrlCallsAnswerFalseOrNull() {
        // Without redis.url the client bean still exists, but its calls answer false or null
        // instead of throwing.
        runner.run(context -> {
            PdrRedisClient client = context.getBean(PdrRedisClient.class);
            assertFalse(client.lock("pdr-test", "holder", 3000));
            assertNull(client.getHmsetKeyValues("pdr-test"));
        });
    }

    @Test
    void passwordPrecedence() {
        // getHmsetKeyValues answers null only when the call fails, here on a wrong password
        ClientTest connects = client -> assertNotNull(client.getHmsetKeyValues("pdr-test-password"));
        // spring.redis.password wins over both other properties.
        withClient(connects, "spring.redis.password=" + PASSWORD, "spring.redis.pwd=wrong", "spring.redisson.password=wrong");
        // Without it, spring.redis.pwd wins over spring.redisson.password.
        withClient(connects, "spring.redis.pwd=" + PASSWORD, "spring.redisson.password=wrong");
        // spring.redisson.password is used when it is the only one set.
        withClient(connects, "spring.redisson.password=" + PASSWORD);
    }
}
