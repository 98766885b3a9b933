// Stand-in for the type adapter base class of the JSON parser bundled in the JPush SDK:
// only what com.google.gson.jpush.c.PromoteNameAdapter compiles against.
package com.google.gson.jpush.a;

public abstract class u {
    public abstract void a(com.google.gson.jpush.c.a reader);
}
