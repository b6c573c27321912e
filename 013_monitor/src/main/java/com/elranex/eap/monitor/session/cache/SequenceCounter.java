/*
 * Hands out per-MAC message sequence numbers from one shared static map of atomic counters,
 * wrapping back to 0 after 65528 without locks.
 */
package com.elranex.eap.monitor.session.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 消息顺序号的生成计数器。
 * </p>
 * <p>
 * 这个顺序号，从0开始，小于65529。到最大值后，重新归零循环。
 * </p>
 * 
 *
 */
public class SequenceCounter {

    /**
     * 计数器的Map。
     */
    private static Map<String, AtomicInteger> counters = new ConcurrentHashMap<String, AtomicInteger>();
    
    /**
     * 生成下个新的序号。
     * 这里是线程安全的方式。
     * @param mac AP mac地址，
     * @return 新生成的序号值。
     */
    public static int next(String mac) {
        int seq = 0;
        
        AtomicInteger cnt = counters.get(mac);
        if(null == cnt) {
            cnt = new AtomicInteger(0);
            AtomicInteger f = counters.putIfAbsent(mac, cnt);
            if(null != f) {
                cnt = f;
            }
        }

        do {
            seq = cnt.getAndIncrement();
            if(seq < 0xFFF9) {
                return seq;
            }
            
            // Wrap case: seq 65529 gives newVal 0, and the counter, now 65530, is reset to 1 so
            // the next caller gets 1; if another thread moved the counter meanwhile, the compare
            // fails and the loop takes a fresh value.
            int newVal = seq - 0xFFF9;
            if(cnt.compareAndSet(seq + 1, newVal + 1)) {
                return newVal;
            }
            // 其它错误，在下次判断是否满足<0xFFF9条件里返回，即重试
        } while(true);
    }
}
