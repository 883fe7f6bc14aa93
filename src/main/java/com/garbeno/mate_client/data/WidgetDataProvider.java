/*
 * Keeps a process-wide Context and uses it to read and write one JSON string in private
 * SharedPreferences for widget data. A context must be supplied through init or setContext first.
 * Until then, reads return null and writes do nothing.
 */
package com.garbeno.mate_client.data;

import static java.util.Optional.ofNullable;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import com.google.gson.Gson;

/**
 * Widget 데이터 제공자
 */
public final class WidgetDataProvider {
    public static final WidgetDataProvider INSTANCE = new WidgetDataProvider();

    private static final String sharedPreferencesKey = "com.garbeno.mate";
    private static final String mapKey = "extensionData";

    /**
     * Static, so every use of INSTANCE shares it; init and setContext both just replace it.
     */
    private static Context context = null;

    private WidgetDataProvider() {}

    public Context getContext() {
        return context;
    }

    public String getTodoItemJson() {
        return ofNullable(context)
                .map(context -> {
                    SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
                    // Gives "{}" when nothing has been stored yet. The orElse below gives null
                    // when no context is set.
                    return prefs.getString(mapKey, "{}");
                })
                .orElse(null);
    }

    public void init(Context context) {
        WidgetDataProvider.context = context;
    }

    public void setContext(Context context) {
        WidgetDataProvider.context = context;
    }

    public void storeWidgetItems(Map<String, ? extends Object> map) {
        ofNullable(context)
                .ifPresent(context -> {
                    SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The whole map is serialized with Gson and replaces the previous value; apply
                    // writes in the background without reporting failure.
                    prefsEditor.putString(mapKey, new Gson().toJson(map));
                    prefsEditor.apply();
                });
    }
}
