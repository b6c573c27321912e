/*
 * Compares two objects by the value of a public no-argument getter named at construction, found by
 * reflection on each object's own class. The left value's runtime type picks how values are
 * compared, and the descending flag negates the result. MeshListSorter creates one per sort.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;

class ReflectiveFieldComparator implements Comparator<Object>

{

    ReflectiveFieldComparator(MeshListSorter sorter, String getterName, boolean descending) {
        owner = sorter;

        field = getterName;
        desc = descending;
    }

    public int compare(Object left, Object right) {
        int j;

        j = 0;
        try {
            Method leftGetter = left.getClass().getMethod(field);
            Method rightGetter = right.getClass().getMethod(field);
            Object leftValue = leftGetter.invoke(left);
            Object rightValue = rightGetter.invoke(right);

            // Strings and unlisted types compare by toString, Dates by the sign of the millisecond
            // difference, and Integers by subtraction. The right value is cast to the left value's
            // type, so mixing types throws ClassCastException out of the sort.
            if (leftValue instanceof String)
                j = leftValue.toString().compareTo(rightValue.toString());
            else if (leftValue instanceof Date) {
                long l = ((Date) leftValue).getTime() - ((Date) rightValue).getTime();
                if (l > 0L)
                    j = 1;
                else if (l < 0L)
                    j = -1;
                else
                    j = 0x00;
            } else if (leftValue instanceof Integer) {
                j = ((Integer) leftValue).intValue() - ((Integer) rightValue).intValue();
            } else {
                j = leftValue.toString().compareTo(rightValue.toString());
            }
            if (desc)
                j = -j;
        } catch (NoSuchMethodException nosuchmethodexception) {
            // Reflection failures are logged and leave j at 0, so the two objects count as equal.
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
