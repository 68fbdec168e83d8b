package com.renreza.roomies;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.renreza.roomies.database.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The host's part in the tests: what Android and the servers do around the app under Robolectric.
 */
public class Host {

    /**
     * A new process: the servers' in-memory data and the local database start empty (Robolectric
     * keeps static state between tests), and the manifest's Facebook provider runs, as Android runs
     * it at app start.
     */
    public static void startProcess() {
        set(FirebaseDatabase.getInstance(), "root", null);
        clear(get(FirebaseDatabase.getInstance(), "registrations"));
        clear(get(FirebaseAuth.getInstance(), "byEmail"));
        clear(get(FirebaseAuth.getInstance(), "byFacebookToken"));
        set(FirebaseAuth.getInstance(), "currentUser", null);
        clear(get(FirebaseStorage.getInstance(), "objects"));
        set(null, AppDatabase.class, "INSTANCE", null);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    private static void clear(Object collection) {
        if (collection instanceof Map) ((Map<?, ?>) collection).clear();
        else ((Collection<?>) collection).clear();
    }

    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object owner, String name, Object value) {
        set(owner, owner.getClass(), name, value);
    }

    private static void set(Object owner, Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A phone's getIdentifier accepts the "@drawable/name" form that the adapters use;
     * Robolectric's answers 0 for it.
     */
    @Implements(Resources.class)
    public static class ShadowResourcesByName extends ShadowResources {
        @RealObject
        Resources resources;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            String plain = name.startsWith("@") ? name.substring(1) : name;
            return reflector(ResourcesDirect.class, resources).getIdentifier(plain, defType, defPackage);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
