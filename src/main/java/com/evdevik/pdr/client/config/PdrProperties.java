/*
 * Holds the settings under the pdr.client prefix as plain getter and setter pairs with no
 * validation. excludedUrls is kept here as one string, while the aspect reads the same key
 * separately and splits it on commas.
 */
package com.evdevik.pdr.client.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "pdr.client")
public class PdrProperties {
    /**
     * 服务器地址
     */
    private String server;

    /**
     * 排除URL
     */
    private String excludedUrls = "";

    /**
     * 应用id
     */
    private String appId = "";

    /**
     * Defaults to the empty string, unlike server, sendRedirectURL, doMain and sessionDate, which
     * stay null when unset.
     */
    private String redisUrl = "";

    private String sendRedirectURL;

    private String doMain;

    private String sessionDate;


    public String getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public String getDoMain() {
        return doMain;
    }

    public void setDoMain(String doMain) {
        this.doMain = doMain;
    }

    public String getSendRedirectURL() {
        return sendRedirectURL;
    }

    public void setSendRedirectURL(String sendRedirectURL) {
        this.sendRedirectURL = sendRedirectURL;
    }

    public String getRedisUrl() {
        return redisUrl;
    }

    public void setRedisUrl(String redisUrl) {
        this.redisUrl = redisUrl;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getExcludedUrls() {
        return excludedUrls;
    }

    public void setExcludedUrls(String excludedUrls) {
        this.excludedUrls = excludedUrls;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
