package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

/** Stand-in for the APICloud engine: one JavaScript call to a module, with its parameters; its replies go back to the caller. */
public class UZModuleContext {

    /** Whoever made the call: it gets each reply, success or error, and whether that reply ends the call. */
    public interface Caller {
        void reply(boolean success, Object value, boolean end);
    }

    private final JSONObject params;
    private final Context context;
    private final Caller caller;

    public UZModuleContext(JSONObject params, Context context, Caller caller) {
        this.params = params;
        this.context = context;
        this.caller = caller;
    }

    public Context getContext() {
        return context;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public void success(JSONObject result, boolean end) {
        caller.reply(true, result, end);
    }

    /** json says whether the text is JSON; it is handed on as text either way. */
    public void success(String result, boolean json, boolean end) {
        caller.reply(true, result, end);
    }

    /**
     * Only the error object reaches the caller here and result is dropped, whereas the engine
     * hands both to the JavaScript callback as ret and err.
     */
    public void error(JSONObject result, JSONObject error, boolean end) {
        caller.reply(false, error, end);
    }
}
