/*
 * Advice for service-package methods. After a normal, non-null return it writes a trace line with
 * the call, its arguments and the returned value. After an Exception it writes a warning with the
 * stack trace. describeArgs turns values into short text, and around times a call and logs the
 * elapsed milliseconds at debug level.
 */
package com.elranex.eap.aspect;

import com.elranex.eap.obfuscate.KeepClass;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs traced calls, elapsed time and exceptions for every method in any service package under
 * com.elranex.eap.
 */
@Aspect
@Component
@KeepClass
public class LogAspect {

    private static final Logger log = LoggerFactory.getLogger(LogAspect.class);

    /**
     * Matches every method of every type in a package named service at any depth below
     * com.elranex.eap.
     */
    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect(){}

    /**
     * A null return value writes nothing. rvt has static type Object, so describeArgs wraps it
     * into a one-element array and checks it like a single argument.
     */
    @AfterReturning(value = "aspect()", returning = "rvt")
    public void afterReturning(JoinPoint joinPoint, Object rvt) {
        if(null != rvt) {
            log.trace("[after " + joinPoint + "];[args:" + describeArgs(joinPoint.getArgs()) + "];[return value]:" + describeArgs(rvt));
        }
    }

    /**
     * With debug logging off, this returns an empty string without looking at args. Null elements
     * are skipped. String, Integer, Long and Boolean print as [value];. Collections print only
     * their size. String, Integer and Long arrays print their length and elements. Example:
     * ("abc", 5, a three-element list) gives [abc];[5];length of collection is :3;
     */
    private String describeArgs(Object... args){
        StringBuffer sb = new StringBuffer();
        if(log.isDebugEnabled()) {
            if (args.length == 0) {
                return "";
            }
            for (Object obj : args) {
                if (null != obj) {
                    if ((obj instanceof String) || (obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Boolean)) {
                        sb.append("[" + obj.toString() + "];");
                    } else if (obj instanceof Collection) {
                        Collection collection = (Collection) obj;
                        sb.append("length of collection is :" + collection.size() + ";");
                    } else if (obj instanceof String[]) {
                        String[] stringArray = (String[]) obj;
                        sb.append("length of array is :" + stringArray.length + ", they are :");
                        for (String str : stringArray) {
                            sb.append(str + ",");
                        }
                        sb.append(";");
                    } else if (obj instanceof Integer[]) {
                        Integer[] stringArray = (Integer[]) obj;
                        sb.append("length of array is :" + stringArray.length + ", they are :");
                        for (Integer ob : stringArray) {
                            sb.append(ob + ",");
                        }
                        sb.append(";");
                    } else if (obj instanceof Long[]) {
                        Long[] stringArray = (Long[]) obj;
                        sb.append("length of array is :" + stringArray.length + ", they are :");
                        for (Long ob : stringArray) {
                            sb.append(ob + ",");
                        }
                        sb.append(";");
                    } else {
                        // Appends Class.toString, such as "class java.util.Date", with no
                        // separator after it.
                        sb.append(obj.getClass());
                    }
                }
            }
        }
        return sb.toString();
    }

    public Object around(JoinPoint jp) {

        long startTime = System.currentTimeMillis();//记录方法开始执行的时间
        // Stays a bare Object when proceed throws, because the catch only logs and then falls
        // through to the return.
        Object result = new Object();
        try {
            //调用目标方法
            result =((ProceedingJoinPoint)jp).proceed();
            long endTime = System.currentTimeMillis();//记录方法执行完成的时间
            log.debug("[around "+jp+"];[time elapsed: "+(endTime-startTime)+" ms!]");
        } catch (Throwable e) {
            long endTime = System.currentTimeMillis();//记录方法执行完成的时间
            log.debug("[around "+jp+"];[Use time : "+(endTime-startTime)+" ms with exception : "+e.getMessage()+"]");
        }
        return result;
    }


    /**
     * The Exception parameter narrows matching to Exception subtypes. Logging does not stop the
     * exception from reaching the caller.
     */
    @AfterThrowing(value = "aspect()", throwing = "e")
    public void afterThrow(JoinPoint joinPoint, Exception e){
        log.warn("[Exception]"+joinPoint+"[exception message:"+e.getMessage()+"]", e);
    }
}
