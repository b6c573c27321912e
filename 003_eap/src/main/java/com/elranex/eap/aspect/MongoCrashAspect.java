/*
 * Watches the same service-layer methods as the logging aspect. When one throws a MongoDB driver
 * timeout or Spring's resource-failure exception, it calls RestoreProgress.mongoCrash(). Other
 * exceptions pass through untouched, and the thrown exception is not caught or replaced.
 */
package com.elranex.eap.aspect;

import com.mongodb.MongoTimeoutException;
import com.elranex.eap.util.restore.RestoreProgress;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;

@Component
@Aspect // 使用AOP原理@Aspect注解自动实现拦截，用户无需显式调用
public class MongoCrashAspect {
    private static final Logger log = LoggerFactory.getLogger(MongoCrashAspect.class);

    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect() {
    }

    @AfterThrowing(pointcut = "aspect()", throwing = "ex")
    public void afterThrow(JoinPoint joinPoint, Exception ex) {
        // The instanceof checks mean subclasses of either type also trigger the call.
        if (ex instanceof MongoTimeoutException || ex instanceof DataAccessResourceFailureException) {
            log.debug("mongo db is crashed, need restart...");
            RestoreProgress.mongoCrash();
        }
    }
}
