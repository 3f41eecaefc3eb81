/*
 * Guards mapped controller methods in the web packages against duplicate concurrent submissions by
 * holding a Redis lock keyed on the caller's token and request path while the method runs.
 * doAroundInController decides whether a request is checked (switch property, bound request,
 * excluded prefixes, @RestController on the target class), resolves a token from the loginToken
 * header or a session cookie, and passes it to addLock. addLock hashes the token, path and, for
 * GET only, the query parameters into a key with getKey, and tags the lock with a fresh UUID owner
 * id. It runs the method only if the lock is acquired and releases it in a finally block; a
 * request with the same key while the lock is held gets a DUPLICATE_REQUEST exception.
 */
package com.evdevik.pdr.client.aspect;

import com.evdevik.pdr.client.enums.PdrErrorCodeEnum;
import com.evdevik.pdr.client.excetion.PdrException;
import com.evdevik.pdr.client.redis.PdrRedisClient;
import com.evdevik.pdr.client.util.CookieUtil;
import com.evdevik.pdr.client.util.Md5;
import com.evdevik.pdr.client.util.ParameterUtil;
import com.evdevik.pdr.client.util.StringUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 公共pdr切面
 */

@Aspect
public class CommonPdrAspect {


    private final Logger LOGGER = LoggerFactory.getLogger(CommonPdrAspect.class);

    @Autowired
    private PdrRedisClient pdrRedisClient;

    /**
     * Checking is off by default; it runs only when this property is set to something other than
     * the exact string "true", so "TRUE" turns checking on.
     */
    @Value("${close.pdr.switch:true}")
    private String closePdrSwitch;

    @Value("${login.session.key}")
    private String sessionKey;

    /**
     * Passed as-is to the Redis client's lock call as the hold time.
     */
    @Value("${qdr.lock.time:3000}")
    private int lockTime;


    /**
     * 接口防重复提交
     *
     * @param pjp
     * @return
     * @throws Throwable
     */
    @Around("(@annotation(org.springframework.web.bind.annotation.RequestMapping)||@annotation(org.springframework.web.bind.annotation.GetMapping) || @annotation(org.springframework.web.bind.annotation.PostMapping))&&execution(* com.evdevik..web..*.*(..))")
    public Object doAroundInController(ProceedingJoinPoint pjp) throws Throwable {
        try {
            if ("true".equals(closePdrSwitch)) {
                return pjp.proceed();
            }

            // With no request bound to the current thread, the target method is not invoked and
            // null is returned.
            ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (sra == null) {
                return null;
            }

            String requestUri = sra.getRequest().getRequestURI();
            String method = sra.getRequest().getMethod();

            if (requestUri == null || isInExcludeUrl(requestUri) || !pjp.getTarget().getClass()
                    .isAnnotationPresent(RestController.class)) {
                return pjp.proceed();
            }

            // The header takes precedence over the cookie, and only the cookie value is
            // lowercased, so the same token sent both ways can produce different keys.
            String cookieKey = sra.getRequest().getHeader("loginToken");
            if (StringUtil.isEmpty(cookieKey)) {
                cookieKey = CookieUtil.getCookieValue(sra.getRequest(), sessionKey).toLowerCase();
            }

            if (StringUtil.isEmpty(cookieKey)) {
                throw new PdrException(PdrErrorCodeEnum.INVALID_TOKEN);
            }


            // GET keys include the serialized query parameters, so the same path with different
            // parameters locks separately; other methods key on token and path only, so two POSTs
            // to one URI by one user collide whatever their bodies.
            if (method.equals(RequestMethod.GET.name())) {
                Map<String, Object> params = ParameterUtil.getParam(sra.getRequest());
                return addLock(cookieKey, requestUri, pjp, JSONObject.toJSONString(params));
            } else {
                return addLock(cookieKey, requestUri, pjp, null);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    private Object addLock(String cookieKey, String requestUri, ProceedingJoinPoint pjp, String params) throws Throwable {
        String key = getKey(cookieKey, requestUri, params);
        // A new UUID per call lets releaseLock remove only the lock this call set.
        String clientId = getClientId();
        boolean isSuccess = pdrRedisClient.lock(key, clientId, lockTime);

        if (isSuccess) {
            LOGGER.info("pdr_aspect tryLock success, key = [{}], clientId = [{}], requestUri = [{}], params=[{}]", key,
                    clientId, requestUri, params);
            try {
                return pjp.proceed();
            } finally {
                // Release runs even when the target throws, and release errors are only logged so
                // they never replace the method's result or exception.
                try {
                    if (!pdrRedisClient.releaseLock(key, clientId)) {
                        LOGGER.error("pdr_aspect releaseLock fail, key = [{}], clientId = [{}]", key, clientId);
                    } else {
                        LOGGER.info("pdr_aspect releaseLock success, key = [{}], clientId = [{}], requestUri = [{}]", key,
                                clientId, requestUri);
                    }
                } catch (Exception e) {
                    LOGGER.error("pdr_aspect releaseLock fail, key = [{}], clientId = [{}]", key, clientId, e);
                }
            }
        } else {
            LOGGER.warn("pdr_aspect tryLock fail, key = [{}], clientId = [{}], requestUri = [{}]", key, clientId,
                    requestUri);
            throw new PdrException(PdrErrorCodeEnum.DUPLICATE_REQUEST, "请求处理中，请稍后...", null);
        }
    }

    /**
     * 是否在排除项中
     */
    private boolean isInExcludeUrl(String currentUrl) {
        for (String exludeUrl : excludedUrlList) {
            // Empty entries are skipped because an unset property splits to a single empty string,
            // and startsWith("") would exclude every URI; matching is by prefix, so "/health" also
            // excludes "/healthz".
            if (StringUtil.isNotEmpty(exludeUrl) && currentUrl.startsWith(exludeUrl)) {
                return true;
            }
        }
        return false;
    }

    private String getKey(String token, String path, String params) {
        // Example: token "abc", path "/order/list" and params {"page":"1"} hash the string
        // abc/order/list{"page":"1"}; a GET with no parameters still appends "{}".
        if (StringUtil.isNotEmpty(params)) {
            return Md5.md5Encode(token + path + params);
        } else {
            return Md5.md5Encode(token + path);
        }
    }

    private String getClientId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The split property value replaces this initial list when Spring injects the field.
     */
    @Value("#{'${pdr.client.excludedUrls:}'.split(',')}")
    private List<String> excludedUrlList = new ArrayList<String>();

}
