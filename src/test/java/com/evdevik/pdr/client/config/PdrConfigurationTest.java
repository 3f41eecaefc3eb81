/*
 * Checks with an ApplicationContextRunner that auto-configuration alone, given only a
 * login.session.key property, yields exactly one PdrRedisClient and one CommonPdrAspect. It also
 * checks that an aspect bean declared by the application replaces the default instead of sitting
 * beside it.
 */
package com.evdevik.pdr.client.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.evdevik.pdr.client.aspect.CommonPdrAspect;
import com.evdevik.pdr.client.redis.PdrRedisClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class PdrConfigurationTest {

    /**
     * Each run builds a fresh context from App, so extra beans come only from what a test adds
     * with withUserConfiguration.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(App.class).withPropertyValues("login.session.key=pdr_session");

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    static class OwnAspect {
        @Bean
        public CommonPdrAspect ownAspect() {
            return new CommonPdrAspect();
        }
    }

    @Test
    void autoConfigurationAloneGivesClientAndAspect() {
        runner.run(context -> {
            assertThat(context).hasSingleBean(PdrRedisClient.class);
            assertThat(context).hasSingleBean(CommonPdrAspect.class);
        });
    }

    @Test
    void applicationAspectStandsInsteadOfDefault() {
        // Exactly one name, ownAspect, shows the auto-configured aspect backed off once an
        // application bean of that type existed.
        runner.withUserConfiguration(OwnAspect.class).run(context ->
                assertThat(context.getBeanNamesForType(CommonPdrAspect.class)).containsExactly("ownAspect"));
    }
}
