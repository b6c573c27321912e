package com.elranex.eap.monitor.mesh.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;

/**
 * Compares two objects by calling the named public getter on each.
 */
class ReflectiveFieldComparator implements Comparator<Object>

{

    ReflectiveFieldComparator(MeshListSorter meshlistsorter, String s, boolean flag) {
        owner = meshlistsorter;

        field = s;
        desc = flag;
    }

    /**
     * Reflection failures give 0, leaving the pair as equal; a null getter result throws instead.
     */
    public int compare(Object obj, Object obj2) {
        int j;

        j = 0;
        try {
            Method method = obj.getClass().getMethod(field);
            Method method2 = obj2.getClass().getMethod(field);
            Object obj1 = method.invoke(obj);
            Object obj3 = method2.invoke(obj2);

            if (obj1 instanceof String)
                j = obj1.toString().compareTo(obj3.toString());
            else if (obj1 instanceof Date) {
                long l = ((Date) obj1).getTime() - ((Date) obj3).getTime();
                if (l > 0L)
                    j = 1;
                else if (l < 0L)
                    j = -1;
                else
                    j = 0x00;
            } else if (obj1 instanceof Integer) {
                // Subtraction can overflow for values far apart and give the wrong sign.
                j = ((Integer) obj1).intValue() - ((Integer) obj3).intValue();
            } else {
                // Other types compare by their string form, so numbers order as text, e.g. 10
                // before 9.
                j = obj1.toString().compareTo(obj3.toString());
            }
            if (desc)
                j = -j;
        } catch (NoSuchMethodException nosuchmethodexception) {
            StatMeshService.logger.warn("exception", nosuchmethodexception);
        } catch (IllegalAccessException illegalaccessexception) {
            StatMeshService.logger.warn("exception", illegalaccessexception);
        } catch (InvocationTargetException invocationtargetexception) {
            StatMeshService.logger.warn("exception", invocationtargetexception);
        }
        return j;
    }

    final MeshListSorter owner;
    final String field;
    final boolean desc;
}
