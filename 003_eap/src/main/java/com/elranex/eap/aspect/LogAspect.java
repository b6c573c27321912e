/*
 * Spring AOP advice that logs calls to service-layer methods under com.elranex.eap. After a
 * matched method returns a non-null value, its arguments and result are formatted by logArgs and
 * written at debug level. After one throws an Exception, the join point, the message and the stack
 * trace are written at warn level. The around method times a call when it is handed a
 * ProceedingJoinPoint.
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

@Component
@Aspect // 使用AOP原理@Aspect注解自动实现拦截，用户无需显式调用
public class LogAspect {
    private static final Logger log = LoggerFactory.getLogger(LogAspect.class);

    /**
     * Matches every method of any class in a package named "service" at any depth below
     * com.elranex.eap.
     */
    @Pointcut("execution(* com.elranex.eap..*.service..*(..))")
    public void aspect() {
    }

    /**
     * Void methods also give a null rvt, so they never reach the log here. Because rvt is declared
     * as Object, the varargs call wraps it in a one-element array.
     */
    @AfterReturning(pointcut = "aspect()", returning = "rvt")
    public void afterReturning(JoinPoint joinPoint, Object rvt) {
        if (null != rvt) {
            log.debug("[after " + joinPoint + "];[args:" + logArgs(joinPoint.getArgs()) + "];[return value]:" + logArgs(rvt));
        }
    }

    /**
     * Formats each non-null argument in turn: a String, Integer, Long or Boolean as "[value];", a
     * collection by its size only, a String, Integer or Long array by its length and elements, and
     * anything else by its class. Null arguments are skipped. Returns "" when debug logging is off
     * or no arguments were given. Example: ("a", 5, null, a list of 3) gives "[a];[5];length of
     * collection is :3;".
     */
    private String logArgs(Object... args) {
        StringBuffer sb = new StringBuffer();
        if (log.isDebugEnabled()) {
            if (args.length == 0) {
                return "";
            }
            for (Object arg : args) {
                if (null != arg) {
                    if (arg instanceof String || arg instanceof Integer || arg instanceof Long || arg instanceof Boolean) {
                        sb.append("[" + arg.toString() + "];");
                    } else {
                        if (arg instanceof Collection) {
                            Collection<?> co = (Collection) arg;
                            sb.append("length of collection is :" + co.size() + ";");
                        } else if (arg instanceof String[]) {
                            String[] st = (String[]) arg;
                            sb.append("length of array is :" + st.length + ", they are :");
                            for (String s : st) {
                                sb.append(s + ",");
                            }
                            sb.append(";");
                        } else if (arg instanceof Integer[]) {
                            Integer[] it = (Integer[]) arg;
                            sb.append("length of array is :" + it.length + ", they are :");
                            for (Integer s : it) {
                                sb.append(s + ",");
                            }
                            sb.append(";");
                        } else if (arg instanceof Long[]) {
                            Long[] lt = (Long[]) arg;
                            sb.append("length of array is :" + lt.length + ", they are :");
                            for (Long s : lt) {
                                sb.append(s + ",");
                            }
                            sb.append(";");
                        } else {
                            // Appends the Class's toString, such as "class java.util.HashMap",
                            // with no separator after it.
                            sb.append(arg.getClass());
                        }
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * The argument must be a ProceedingJoinPoint because of the cast. Elapsed wall-clock
     * milliseconds around proceed() are logged whether the call succeeds or throws.
     */
    public Object around(JoinPoint joinPoint) {
        long start = System.currentTimeMillis();
        Object obj = new Object();
        try {
            obj = ((ProceedingJoinPoint) joinPoint).proceed();
            long end = System.currentTimeMillis();
            log.debug("[around " + joinPoint + "];[time elapsed: " + (end - start) + " ms!]");
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            log.debug("[around " + joinPoint + "];[Use time : " + (end - start) + " ms with exception : " + e.getMessage() + "]");
        }
        return obj;
    }

    /**
     * Since ex is typed Exception, this runs only for Exception subclasses, not Errors. The second
     * warn call adds the full stack trace to the one-line message.
     */
    @AfterThrowing(pointcut = "aspect()", throwing = "ex")
    public void afterThrow(JoinPoint joinPoint, Exception ex) {
        log.warn("[Exception]" + joinPoint + "[exception message:" + ex.getMessage() + "]");
        log.warn("[Exception]", ex);
    }
}
