// Stand-in for a reader subclass of the JSON parser bundled in the JPush SDK:
// only what com.google.gson.jpush.c.PromoteNameAdapter compiles against.
package com.google.gson.jpush.a.a;

public class h extends com.google.gson.jpush.c.a {
    public void o() {}
}
