/*
 * Registers the duplicate-request aspect and its Redis client as Spring beans when the aspect
 * class is on the classpath, and binds PdrProperties from the pdr.client settings.
 */
package com.evdevik.pdr.client.config;

import com.evdevik.pdr.client.aspect.CommonPdrAspect;
import com.evdevik.pdr.client.redis.PdrRedisClient;
import com.evdevik.pdr.client.redis.impl.PdrRedisClientImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnClass(CommonPdrAspect.class)
@EnableConfigurationProperties(PdrProperties.class)
public class PdrConfiguration {
    private final PdrProperties pdrProperties;

    @Autowired
    public PdrConfiguration(PdrProperties properties){
        this.pdrProperties = properties;
    }

    @Bean
    public PdrRedisClient pdrRedisClient(){
        // Created on every load; unlike the aspect, it does not back off when the application
        // defines its own client.
        return new PdrRedisClientImpl();
    }

    @Order(value = 100)
    @Bean
    @ConditionalOnMissingBean(CommonPdrAspect.class)
    public CommonPdrAspect commonPdrAspect(){
        return new CommonPdrAspect();
    }

}
