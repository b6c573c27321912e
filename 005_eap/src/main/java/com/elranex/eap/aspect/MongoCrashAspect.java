/*
 * Watches the same service-package methods. When one throws a MongoTimeoutException or a Spring
 * DataAccessResourceFailureException, it logs an error and calls RestoreStatistics.cancelAll().
 * Any other exception is ignored here.
 */
package com.elranex.eap.aspect;

import com.mongodb.MongoTimeoutException;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.restore.RestoreStatistics;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;

@Aspect
@Component
@KeepClass
public class MongoCrashAspect {

    private static final Logger log = LoggerFactory.getLogger(MongoCrashAspect.class);

    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect(){}


    /**
     * The exception is not caught, so it still reaches the caller after cancelAll returns.
     */
    @AfterThrowing(value = "aspect()", throwing = "e")
    public void afterThrow(JoinPoint joinPoint, Exception e){
        if(e instanceof MongoTimeoutException || e instanceof DataAccessResourceFailureException){
            log.error("mongo db is crashed, need restart...");
            RestoreStatistics.cancelAll();
        }
    }
}
