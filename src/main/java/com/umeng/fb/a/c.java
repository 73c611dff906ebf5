/*
 * Keeps the string given to the super constructor in f and returns it from b(), returns the stored
 * JSONObject e from a(), and returns the inherited requestMethod from c().
 */
package com.umeng.fb.a;

import com.umeng.common.net.s;

import org.json.JSONObject;

public class c extends s {
    public String f;
    public String a;
    public JSONObject e;

    public c(String f) {
        super(f);
        this.f = f;
    }

    public c(String a, JSONObject e, String f) {
        super(f);
        this.a = a;
        this.e = e;
        this.f = f;
    }

    @Override
    public JSONObject a() {
        return e;
    }

    @Override
    public String b() {
        return f;
    }

    @Override
    public String c() {
        return requestMethod;
    }
}
