// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.persistence;

import java.util.function.Function;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = primitive(Byte.class);
    PersistentDataType<Long, Long> LONG = primitive(Long.class);
    PersistentDataType<String, String> STRING = primitive(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex, PersistentDataAdapterContext context);
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /**
     * Bukkit's PersistentDataAdapterContext offers newPersistentDataContainer() for building
     * nested values, but this context has no methods.
     */
    interface PersistentDataAdapterContext {
    }

    private static <T> PersistentDataType<T, T> primitive(Class<T> type) {
        return of(type, type, Function.identity(), Function.identity());
    }

    private static <P, C> PersistentDataType<P, C> of(Class<P> p, Class<C> c, Function<P, C> from, Function<C, P> to) {
        return new PersistentDataType<>() {
            @Override
            public Class<P> getPrimitiveType() { return p; }
            @Override
            public Class<C> getComplexType() { return c; }
            @Override
            public P toPrimitive(C complex, PersistentDataAdapterContext context) { return to.apply(complex); }
            @Override
            public C fromPrimitive(P primitive, PersistentDataAdapterContext context) { return from.apply(primitive); }
        };
    }
}
