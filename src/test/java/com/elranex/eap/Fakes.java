/*
 * Test helpers that stand in for collaborators without a mocking library. of builds a dynamic
 * proxy whose calls are answered by a function of the method name and arguments, and set writes a
 * field by reflection. Mongo is a JUnit rule that starts an H2-backed in-memory MongoDB server
 * before the tests and stops it after. Its template maps entities through a reflection-based
 * property accessor.
 */
package com.elranex.eap;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BiFunction;

import org.junit.rules.ExternalResource;
import org.springframework.data.mapping.model.PersistentPropertyAccessorFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.convert.CustomConversions;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.BasicMongoPersistentEntity;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.util.TypeInformation;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;

/** For the tests: interfaces answered by a function of the method name and arguments, field injection, an in-memory database. */
public final class Fakes {

    private Fakes() {
    }

    /** An instance of the interface; a null answer for a primitive return type becomes 0/false. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                // Object's own methods never reach the answer function. equals is identity,
                // hashCode is 0, and toString gives "fake", so proxies can sit in sets and maps
                // and be logged.
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "fake";
            }
            Object value = answer.apply(m.getName(), args);
            Class<?> r = m.getReturnType();
            // Returning null for a primitive return type would fail when the proxy unboxes it, so
            // a default replaces it. For example, a null answer for a method returning int gives
            // 0.
            if (value == null && r.isPrimitive() && r != void.class) {
                return r == boolean.class ? Boolean.FALSE : r == long.class ? (Object) 0L : (Object) 0;
            }
            return value;
        });
    }

    /** Sets a field declared by the object's class or one of its superclasses. */
    public static void set(Object target, String field, Object value) {
        // Walks from the runtime class up to Object, so a private field of a superclass is found
        // too. The first class that declares the name wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException("no field " + field);
    }

    /** A class rule: an in-memory MongoDB server for the test class, with a MongoTemplate on it. */
    public static final class Mongo extends ExternalResource {
        private MongoServer server;
        private MongoClient client;
        private MongoTemplate template;

        @Override
        protected void before() throws Exception {
            server = new MongoServer(H2Backend.inMemory());
            // The client connects to whatever address bind returns, so no fixed port is needed.
            client = new MongoClient(new ServerAddress(server.bind()));
            template = template(client, "test");
        }

        @Override
        protected void after() {
            // The client is closed first, so its connections end before the server goes away.
            client.close();
            server.shutdownNow();
        }

        public MongoTemplate template() {
            return template;
        }

        /** Entities go through plain reflection: Spring Data's generated accessors need --add-opens java.base/java.lang. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static MongoTemplate template(MongoClient client, String database) throws ClassNotFoundException {
            // Looks up Spring Data's reflection-based accessor factory by class name and takes its
            // INSTANCE enum constant.
            PersistentPropertyAccessorFactory reflective = (PersistentPropertyAccessorFactory) Enum.valueOf((Class) Class.forName(
                    "org.springframework.data.mapping.model.BeanWrapperPropertyAccessorFactory"), "INSTANCE");
            SimpleMongoDbFactory factory = new SimpleMongoDbFactory(client, database);
            CustomConversions conversions = new CustomConversions(Collections.emptyList());
            // Each entity the context registers, including ones found later while mapping, gets
            // the reflective factory. The null check skips types the context makes no entity for.
            MongoMappingContext context = new MongoMappingContext() {
                @Override
                protected BasicMongoPersistentEntity<?> addPersistentEntity(TypeInformation<?> type) {
                    BasicMongoPersistentEntity<?> entity = super.addPersistentEntity(type);
                    if (entity != null) {
                        entity.setPersistentPropertyAccessorFactory(reflective);
                    }
                    return entity;
                }
            };
            // The simple types must be set before afterPropertiesSet, or values such as strings
            // could be mapped as entities. The converter then gets the same conversions, so the
            // two agree.
            context.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
            context.afterPropertiesSet();
            MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(factory), context);
            converter.setCustomConversions(conversions);
            converter.afterPropertiesSet();
            return new MongoTemplate(factory, converter);
        }
    }
}
