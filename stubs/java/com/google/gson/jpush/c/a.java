// Stand-in for the reader of the JSON parser bundled in the JPush SDK: only the members
// com.google.gson.jpush.c.PromoteNameAdapter compiles against. It reads nothing.
package com.google.gson.jpush.c;

public class a {
    int i;

    static int access$3500(a reader) {
        return reader.i;
    }

    static int access$3600(a reader) {
        return 0;
    }

    public String f() {
        return "";
    }

    public String u() {
        return "";
    }

    public String q() {
        return "";
    }
}
