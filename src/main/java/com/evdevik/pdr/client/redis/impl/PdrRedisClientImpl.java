/*
 * Wraps a pool of Jedis connections to Redis for key deletion, expiry, hash and set storage, and a
 * simple lock keyed by a request id. init runs after Spring injects the Environment and builds the
 * one shared JedisPool from redis.url and a password property. Each public operation borrows one
 * connection, sends one or two commands, and hands the connection back in its finally block
 * through safelyCloseJedisClient. Exceptions are caught, logged and turned into false or null. If
 * redis.url is absent the pool stays null, so each operation fails inside its try and returns
 * false or null.
 */
package com.evdevik.pdr.client.redis.impl;

import com.evdevik.pdr.client.redis.PdrRedisClient;
import com.evdevik.pdr.client.util.DateUtils;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Component
public class PdrRedisClientImpl implements PdrRedisClient {

	private final static Logger LOGGER = LoggerFactory.getLogger(PdrRedisClientImpl.class);

	/**
	 * Arguments and replies for lock and releaseLock: NX sets the key only when it is absent, PX
	 * gives the expiry in milliseconds, "OK" is the success reply of SET, and 1 is what the unlock
	 * script returns after a delete.
	 */
	private static final String LOCK_SUCCESS = "OK";
    private static final String SET_IF_NOT_EXIST = "NX";
    private static final String SET_WITH_EXPIRE_TIME = "PX";
    private static final Long RELEASE_SUCCESS = 1L;

	private String redisUrl;

	/**
	 * Used when none of the three password properties read in init is set.
	 */
	private String redisPassword = "REDIS_PASSWORD_PLACEHOLDER";

	private JedisPool redisPool;

	@Autowired
	private Environment env;

	/**
	 * Manual run: StandardEnvironment reads redis.url and the password from JVM system properties
	 * or environment variables. It then writes a hash, overwrites one field and prints the whole
	 * hash.
	 */
	public static void main(String[] args) {
		PdrRedisClientImpl redisClient = new PdrRedisClientImpl();
		redisClient.env = new StandardEnvironment();
		redisClient.init();
		String userKey = "sampleuser.wgfabcd001";
		// 添加数据
		Map<String, String> fields = new HashMap<>();
		fields.put("userKey", userKey);
		fields.put("loginTime", "2017-09-20 12:12:12");
		fields.put("expireTime", "2017-10-20 12:12:12");
		fields.put("userId", "2088adkjakkdkdkdk");
		fields.put("phone", "sampleuser");
		fields.put("userAgent", "sampleuser");
		fields.put("deviceId", "sampleuser");
		redisClient.addHmsetKey("login:" + userKey, fields);
		// 更新数据
		redisClient.updateHmsetField("login:" + userKey, "loginTime", "2017-10-23 12:12:12");
		// 取出
		Map<String, String> resultMap = redisClient.getHmsetKeyValues("login:" + userKey);
		System.out.println(resultMap);
	}

	@PostConstruct
	private void init() {
		// Without this property nothing is built and redisPool stays null.
		redisUrl = env.getProperty("redis.url");
		if (redisUrl == null) {
			LOGGER.warn("redisURL is null, do not need init");
			return;
		}
		// The properties are read in this order and each non-blank value replaces the one before,
		// so spring.redis.password wins over spring.redis.pwd, which wins over
		// spring.redisson.password.
		String password = env.getProperty("spring.redisson.password");
		if (StringUtils.isNotBlank(password)) {
			this.redisPassword = password;
		}
		password = env.getProperty("spring.redis.pwd");
		if (StringUtils.isNotBlank(password)) {
			this.redisPassword = password;
		}
		password = env.getProperty("spring.redis.password");
		if (StringUtils.isNotBlank(password)) {
			this.redisPassword = password;
		}
		// Only the host and port are taken from the URL; a URL with no explicit port makes getPort
		// return -1.
		URI uri = URI.create(redisUrl);
		JedisPoolConfig config = new JedisPoolConfig();
		// 设置最大连接数
		config.setMaxTotal(20);
		// 设置最大空闲数 ：连接池中的最大空闲连接
		config.setMaxIdle(20);
		// 设置最小空闲数 ：连接池中的最少空闲连接
		config.setMinIdle(0);
		// minEvictableIdleTimeMillis：可中断的空闲时间
		config.setMinEvictableIdleTimeMillis(300000);
		// softMinEvictableIdleTimeMillis：在minEvictableIdleTimeMillis基础上，除了在空闲数大于设置的最小空闲数之外，空闲队列有连接此时去除该连接外，也会触发该连接的中断
		config.setSoftMinEvictableIdleTimeMillis(-1);
		// 每次检测多少个空闲连接
		config.setNumTestsPerEvictionRun(3);

		// 使用连接时，是否检查有效性
		config.setTestOnBorrow(false);
		// 返回连接时，是否检查有效性
		config.setTestOnReturn(false);
		// 是否在idle time后检查有效性
		config.setTestWhileIdle(false);

		// 中断时间：每60s线程会检查一次连接池中空闲的连接，把空闲时间超过阀值或超出最大空闲数的空闲连接“清除掉”
		config.setTimeBetweenEvictionRunsMillis(60000);

		// The arguments after the port are a 15000 ms timeout, the chosen password and database
		// index 0.
		redisPool = new JedisPool(config, uri.getHost(), uri.getPort(), 15000, redisPassword, 0);
	}

	@Override
	public boolean delKey(String key) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			// DEL replies with the number of keys it removed, so a missing key gives 0 and false.
			return redis.del(key) == 1;
		} catch (Exception e) {
			LOGGER.error("delKey exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}

	}

	@Override
	public boolean setExpireTime(String key, String expireTime) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			// A missing key returns false here without sending EXPIREAT.
			if (!redis.exists(key)) {
				return false;
			}
			// The string must match "yyyy-MM-dd HH:mm:ss" for DateUtils, and EXPIREAT replies 1
			// when the timeout was set.
			return 1L == redis.expireAt(key,
					DateUtils.getTimeStampFromDate(expireTime, "yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e) {
			LOGGER.error("setExpireTime exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}
	}

	@Override
	public boolean updateHmsetField(String key, String field, String value) {
		Jedis redis = null;
		Long result = -1L;
		try {
			redis = redisPool.getResource();
			result = redis.hset(key, field, value);
			// HSET replies 0 when the field already existed and was overwritten and 1 when it was
			// created, so this returns true only for an overwrite.
			return 0L == result;
		} catch (Exception e) {
			LOGGER.error("updateHmsetField exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}

	}

	@Override
	public boolean addHmsetKey(String key, Map<String, String> keyValues) {
		Jedis redis = null;
		String result = null;
		try {
			redis = redisPool.getResource();
			result = redis.hmset(key, keyValues);
			// HMSET writes all fields in one command and merges them into any existing hash under
			// the key.
			return "OK".equalsIgnoreCase(result);
		} catch (Exception e) {
			LOGGER.error("addHmsetKey exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}

	}

	@Override
	public Map<String, String> getHmsetKeyValues(String key) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			// A missing key gives an empty map; null comes only from a caught exception.
			return redis.hgetAll(key);
		} catch (Exception e) {
			LOGGER.error("getHmsetKeyValues exception: ", e);
			return null;
		} finally {
			safelyCloseJedisClient(redis);
		}
	}

	@Override
	public boolean addSetData(String key, String[] values) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			// SADD replies with the number of new members, so true means exactly one was added:
			// two new members give 2 and false, and members already present give 0.
			return redis.sadd(key, values) == 1;
		} catch (Exception e) {
			LOGGER.error("addSetData exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}
	}

	@Override
	public Set<String> getSetData(String key) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			// Null here signals a failure, which differs from the empty set a missing key gives.
			return redis.smembers(key);
		} catch (Exception e) {
			LOGGER.error("addSetData exception: ", e);
			return null;
		} finally {
			safelyCloseJedisClient(redis);
		}
	}

	@Override
	public boolean removeSetData(String key, String[] values) {
		Jedis redis = null;
		try {
			redis = redisPool.getResource();
			Long result = redis.srem(key, values);
			// SREM counts the members it removed, so as in addSetData only a count of exactly one
			// returns true.
			return result == 1;
		} catch (Exception e) {
			LOGGER.error("addSetData exception: ", e);
			return false;
		} finally {
			safelyCloseJedisClient(redis);
		}
	}

    @Override
    public boolean lock(String lockKey, String requestId, int expireTime) {
        Jedis redis = null;
        try {
            redis = redisPool.getResource();
            // SET with NX and PX takes the lock only when lockKey is absent, storing requestId as
            // the owner and expiring it after expireTime milliseconds. If the lock is already
            // held, SET replies null and the method returns false.
            String result = redis.set(lockKey, requestId, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME, expireTime);
            if (!LOCK_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("addSetData exception: ", e);
            return false;
        } finally {
            safelyCloseJedisClient(redis);
        }
    }

    @Override
    public boolean releaseLock(String lockKey, String requestId) {
        Jedis redis = null;
        try {
            redis = redisPool.getResource();
            // deletes the lock only if it is still held by this requestId
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            // The script runs atomically on the server, so no other client can take the lock
            // between the GET and the DEL. It returns 1 after a delete and 0 when the lock has
            // expired or holds another requestId.
            Object result = redis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));
            if (!RELEASE_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("addSetData exception: ", e);
            return false;
        } finally {
            safelyCloseJedisClient(redis);
        }
    }

	/**
	 * close JedisPool client without throwing
	 */
	private void safelyCloseJedisClient(Jedis jedis) {
		// Closing a Jedis taken from the pool hands it back to redisPool. Any error here is logged
		// and swallowed so it cannot replace the value the calling method returns.
		try {
			if (jedis != null) {
				jedis.close();
			}
		} catch (Exception e) {
			LOGGER.warn("close jedispool client exception", e);
		}

	}

	public String getRedisUrl() {
		return redisUrl;
	}

	/**
	 * init reassigns redisUrl from redis.url, and the pool is built only there, so a value set
	 * here does not survive init and does not change a pool that already exists.
	 */
	public void setRedisUrl(String redisUrl) {
		this.redisUrl = redisUrl;
	}
}
