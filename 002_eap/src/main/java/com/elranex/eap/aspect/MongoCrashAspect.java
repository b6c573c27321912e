/*
 * Spring AspectJ advice that watches service methods below com.elranex.eap for Mongo connection
 * failures. When one occurs, it writes a debug message and calls RestoreTracker.cancelAll.
 */
package com.elranex.eap.aspect;

import com.mongodb.MongoTimeoutException;
import com.elranex.eap.util.restore.RestoreTracker;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;

/**
 * Mongo 异常处理
 * <p/>
 */

@Component
@Aspect
public class MongoCrashAspect {
    private static final Logger logger = LoggerFactory.getLogger(MongoCrashAspect.class);

    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect() {
    }


    @AfterThrowing(pointcut = "aspect()", throwing = "ex")
    public void afterThrow(JoinPoint jp, Exception ex) {

        // Only a driver timeout or Spring's resource-failure exception counts. Any other exception
        // passes with no action here, and the exception still propagates to the caller either way.
        if (ex instanceof MongoTimeoutException || ex instanceof DataAccessResourceFailureException) {

            logger.debug("mongo db is crashed, need restart...");
            RestoreTracker.cancelAll();
        }
    }

}
