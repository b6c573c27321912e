/*
 * Spring-managed AspectJ advice that logs service-method calls below com.elranex.eap.
 * afterReturning writes a trace line with the arguments and any non-null return value, both
 * rendered by formatArgs. afterThrow writes a warning with the stack trace. around times a
 * ProceedingJoinPoint and logs the elapsed milliseconds at debug.
 */
package com.elranex.eap.aspect;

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
 * 日志打印
 * <p/>
 */

@Component
@Aspect
public class LogAspect {
    private static final Logger logger = LoggerFactory.getLogger(LogAspect.class);

    /**
     * Matches every method of any type under a service package anywhere below com.elranex.eap.
     */
    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect() {
    }

    /**
     * Methods that return null, including every void method, log nothing here. rvt is wrapped into
     * a one-element array by the varargs call, so it is rendered by the same rules as a single
     * argument.
     */
    @AfterReturning(pointcut = "aspect()", returning = "rvt")
    public void afterReturning(JoinPoint jp, Object rvt) {
        if (null != rvt)
            logger.trace("[after " + jp + "];[args:" + formatArgs(jp.getArgs())
                    + "];[return value]:" + formatArgs(rvt));
    }


    private String formatArgs(Object... args) {

        StringBuffer sb = new StringBuffer();

        // With debug logging off, every rendering is an empty string, so no argument is inspected.
        if (!logger.isDebugEnabled()) return "";

        if (0 == args.length)
            return "";

        // Each non-null argument adds one segment, so ("abc", 5, a three-element list) gives
        // "[abc];[5];length of collection is :3;".
        for (Object arg : args) {

            if (null == arg) continue;

            if (arg instanceof String || arg instanceof Integer || arg instanceof Long || arg instanceof Boolean) {

                sb.append("[" + arg.toString() + "];");

            } else if (arg instanceof Collection) {//for list map and set

                // Collections report their size only, never their elements.
                Collection c = (Collection) arg;
                sb.append("length of collection is :" + c.size() + ";");

            } else if (arg instanceof String[]) {

                // Only String, Integer and Long object arrays list their elements, each followed
                // by a comma. Primitive arrays such as int[] reach the class-name branch.
                String[] strs = (String[]) arg;
                sb.append("length of array is :" + strs.length + ", they are :");

                for (String str : strs) {

                    sb.append(str + ",");
                }

                sb.append(";");

            } else if (arg instanceof Integer[]) {

                Integer[] integers = (Integer[]) arg;
                sb.append("length of array is :" + integers.length + ", they are :");

                for (Integer integer : integers) {

                    sb.append(integer + ",");
                }

                sb.append(";");

            } else if (arg instanceof Long[]) {

                Long[] longs = (Long[]) arg;
                sb.append("length of array is :" + longs.length + ", they are :");

                for (Long longStr : longs) {

                    sb.append(longStr + ",");
                }

                sb.append(";");

            } else {

                // Any other type contributes just its Class, for example "class java.util.Date",
                // with no semicolon after it.
                sb.append(arg.getClass());
            }
        }

        return sb.toString();
    }

    /**
     * 处理时间
     */
    public Object around(JoinPoint jp) {
        // Wall-clock milliseconds are taken on both sides of proceed. The cast below needs a join
        // point that can proceed.
        long startTime = System.currentTimeMillis();
        Object value = new Object();
        try {
            value = ((ProceedingJoinPoint) jp).proceed();
            long endTime = System.currentTimeMillis();
            logger.debug("[around " + jp + "];[time elapsed: " + (endTime - startTime) + " ms!]");
        } catch (Throwable e) {
            long endTime = System.currentTimeMillis();
            logger.debug("[around " + jp + "];[Use time : " + (endTime - startTime) + " ms with exception : " + e.getMessage() + "]");
        }
        return value;
    }

    /**
     * 处理异常
     */
    @AfterThrowing(pointcut = "aspect()", throwing = "ex")
    public void afterThrow(JoinPoint jp, Exception ex) {
        // Only Exception subtypes bind to ex, so Errors skip this advice. Passing ex as the last
        // argument makes SLF4J log its stack trace.
        logger.warn("[Exception]" + jp + "[exception message:" + ex.getMessage() + "]", ex);
    }

}
