/*
 * Counts repeated calls per source MAC and reports true once enough arrive within one minute. It
 * keeps two independent counters in static concurrent maps shared by the whole process: isOk uses
 * countMap and timeMap, and isInformOk uses countInformMap and timeInformMap, with the same rule
 * for both.
 */
package com.elranex.eap.domain.mesh.bean;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiredLinkCount 
{
	private static final Logger logger = LoggerFactory.getLogger(WiredLinkCount.class);
	
	private static ConcurrentHashMap<String, Integer> countMap = new ConcurrentHashMap<String, Integer>(); 
	private static ConcurrentHashMap<String, Date> timeMap = new ConcurrentHashMap<String, Date>(); 

	public static boolean isOk(String sourceMac)
	{
		if(countMap.containsKey(sourceMac))
		{
			// Expired window: the count is dropped and this call returns false without being
			// counted, so the next call opens a fresh window.
			if(timeMap.get(sourceMac).getTime() < (new Date().getTime() - 1*60*1000)) //判断时间
			{
				countMap.remove(sourceMac);
				return false;
			}
			
			int count = countMap.get(sourceMac);
			count++;
			logger.debug(count+"");
			countMap.put(sourceMac, count);
			// The first call stores 0, so true comes on the fourth call in the window, e.g. calls
			// at 0 s, 10 s, 20 s and 30 s return false, false, false, true; removing the entry
			// makes the following call start over.
			if (count >= 3)
			{
				countMap.remove(sourceMac);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			countMap.put(sourceMac, 0); //首包，开始计数
			timeMap.put(sourceMac, new Date()); //记录首包时间，1分钟内需收满3个
			return false;
		}
	}
	
	private static ConcurrentHashMap<String, Integer> countInformMap = new ConcurrentHashMap<String, Integer>(); 
	private static ConcurrentHashMap<String, Date> timeInformMap = new ConcurrentHashMap<String, Date>(); 
	
	public static boolean isInformOk(String sourceMac)
	{
		if(countInformMap.containsKey(sourceMac))
		{
			// Same one-minute window and threshold as isOk, but on separate maps, so the two
			// counts never affect each other.
			if(timeInformMap.get(sourceMac).getTime() < (new Date().getTime() - 1*60*1000))
			{
				countInformMap.remove(sourceMac);
				return false;
			}
			
			int count = countInformMap.get(sourceMac);
			count++;
			logger.debug(count+"");
			countInformMap.put(sourceMac, count);
			if (count >= 3)
			{
				countInformMap.remove(sourceMac);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			logger.debug("0");
			countInformMap.put(sourceMac, 0); 
			timeInformMap.put(sourceMac, new Date());
			return false;
		}
	}
}
