/*
 * Holds a fixed set of string and boolean settings that are filled through the nested Builder and
 * read back through one-letter getters. The Builder starts every string at the "__NULL__" marker
 * and every flag at false, and d() copies all eleven fields into a new Configuration. k() lets
 * callers tell a marker value from a real one.
 */
package com.fm.openinstall;

import androidx.annotation.Nullable;

public final class Configuration {

    private boolean a;
    private String b;
    private String c;
    private boolean d;
    private String e;
    private boolean f;
    private String g;
    private String h;
    private String i;
    private boolean j;
    private boolean k;

    private Configuration(final Builder builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
        f = builder.f;
        g = builder.g;
        h = builder.h;
        i = builder.i;
        j = builder.j;
        k = builder.k;
    }

    /**
     * Uses an untouched Builder, so every string is the marker and every flag is false.
     */
    public static Configuration b() {
        return new Builder().d();
    }

    // "__NULL__" marks a value that was never set
    public static boolean k(String s) {
        // Only the exact marker counts as unset, so k(null) returns true.
        return !"__NULL__".equals(s);
    }

    /**
     * Getter letters do not match field letters: a() returns h, which Builder.b may have set to
     * null.
     */
    public String a() {
        return h;
    }

    @Nullable
    public String c() {
        return c;
    }

    public String d() {
        return e;
    }

    public String e() {
        return g;
    }

    @Nullable
    public String f() {
        return b;
    }

    /**
     * Returns i, the value given to Builder.n.
     */
    public String g() {
        return i;
    }

    public boolean h() {
        return a;
    }

    public boolean i() {
        return d;
    }

    public boolean j() {
        return f;
    }

    public boolean l() {
        return j;
    }

    public boolean m() {
        return k;
    }

    public static class Builder {
        private boolean a = false;
        private String b = "__NULL__";
        private String c = "__NULL__";
        private boolean d = false;
        private String e = "__NULL__";
        private boolean f = false;
        private String g = "__NULL__";
        private String h = "__NULL__";
        private String i = "__NULL__";
        private boolean j = false;
        private boolean k = false;

        public Builder b(@Nullable String h) {
            this.h = h;
            return this;
        }

        /**
         * The constructor copies each field, so later setter calls on this Builder leave an
         * already built Configuration unchanged.
         */
        public Configuration d() {
            return new Configuration(this);
        }

        public Builder n(@Nullable String i) {
            this.i = i;
            return this;
        }
    }

}
