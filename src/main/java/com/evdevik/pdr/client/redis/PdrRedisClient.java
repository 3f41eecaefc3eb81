package com.evdevik.pdr.client.redis;

import java.util.Map;
import java.util.Set;

/**
 * Redis hash, set, expiry and lock operations. The aspect uses only lock, called with a key, a
 * per-call client id and a lock time and reporting whether the lock was taken, and releaseLock,
 * called with the same key and id.
 */
public interface PdrRedisClient {

    /**
     * 添加域
     *
     * @param key
     * @param values
     * @return
     */
    boolean addHmsetKey(String key, Map<String, String> values);

    /**
     * 查询所有域
     *
     * @param key
     * @return
     */
    Map<String, String> getHmsetKeyValues(String key);

    /**
     * 更新域字段
     *
     * @param key
     * @param field
     * @param value
     * @return
     */
    boolean updateHmsetField(String key, String field, String value);

    /**
     * 设置过期时间
     *
     * @param key
     * @param expireTime
     * @return
     */
    boolean setExpireTime(String key, String expireTime);

    /**
     * 删除整个域
     *
     * @param key
     * @return
     */
    boolean delKey(String key);

    /**
     * 向set集合增加值
     *
     * @param key
     * @param values
     * @return
     */
    boolean addSetData(String key, String[] values);

    /**
     * 查询set集合多个值
     *
     * @param key
     * @return
     */
    Set<String> getSetData(String key);

    /**
     * 删除set集合数据
     *
     * @param key
     * @param value
     * @return
     */
    boolean removeSetData(String key, String[] value);


        /**
         * 加锁
         *
         * @param key
         * @param clientID
         * @param lockTime
         * @return
         */
        public boolean lock(String key, String clientID, int lockTime);
        /**
         * 解锁
         *
         * @param key
         * @param clientID
         * @return
         */
        public boolean releaseLock(String key, String clientID);



}
