/*
 * Static methods, one per IScopeObserver notification, that take the observer as their first
 * argument followed by the new scope value. Each has an empty body. They read nothing, store
 * nothing and return nothing, so calling any of them has no effect on the observer or on scope
 * data.
 */
package io.sentry;

import io.sentry.protocol.Contexts;
import io.sentry.protocol.Request;
import io.sentry.protocol.User;

import java.util.Collection;
import java.util.Map;

public final class IScopeObserver$_CC {
    /**
     * The observer argument is never touched, so a null observer passes through without error,
     * like any other value.
     */
    public static void $default$setExtras(IScopeObserver observer, Map extras) {
    }

    public static void $default$setTags(IScopeObserver observer, Map tags) {
    }

    public static void $default$setTrace(IScopeObserver observer, SpanContext spanContext) {
    }

    public static void $default$setFingerprint(IScopeObserver observer, Collection fingerprint) {
    }

    public static void $default$setBreadcrumbs(IScopeObserver observer, Collection breadcrumbs) {
    }

    public static void $default$addBreadcrumb(IScopeObserver observer, Breadcrumb crumb) {
    }

    public static void $default$setUser(IScopeObserver observer, User user) {
    }

    public static void $default$setRequest(IScopeObserver observer, Request request) {
    }

    public static void $default$setLevel(IScopeObserver observer, SentryLevel level) {
    }

    public static void $default$setTransaction(IScopeObserver observer, String transaction) {
    }

    /**
     * Key and value are both ignored, so no key check or null check happens here; the same holds
     * for the single-key removal methods below.
     */
    public static void $default$setTag(IScopeObserver observer, String key, String value) {
    }

    public static void $default$removeTag(IScopeObserver observer, String key) {
    }

    public static void $default$setExtra(IScopeObserver observer, String key, String value) {
    }

    public static void $default$removeExtra(IScopeObserver observer, String key) {
    }

    public static void $default$setContexts(IScopeObserver observer, Contexts contexts) {
    }
}
