/*
 * Builds a proxy for a repository interface. save and delete append their first argument to
 * written and return it. Every other method answers from answers by its name, and a missing answer
 * gives 0L for a long return type.
 */
package com.elranex.eap.user.service.impl;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/** A repository of the tests: answers by method name, records what is saved or deleted. */
final class Repositories {

    private Repositories() {
    }

    @SuppressWarnings("unchecked")
    static <T> T of(Class<T> type, Map<String, Object> answers, List<Object> written) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("save") || name.equals("delete")) {
                written.add(args[0]);
                return args[0];
            }
            Object answer = answers.get(name);
            // A proxy that returns null for a primitive return type throws a NullPointerException,
            // so count with no answer gives 0 instead.
            if (answer == null && method.getReturnType() == long.class) {
                return 0L;
            }
            return answer;
        });
    }
}
