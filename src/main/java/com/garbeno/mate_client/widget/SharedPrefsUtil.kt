package com.garbeno.mate_client.widget

import Q8.e_2

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson

object SharedPrefsUtil {

    private const val KEY_WIDGET_INFO = "GLANCE_WIDGET_INFO"
    private const val KEY_FLUTTER_WIDGET_INFO = "flutter.WIDGET_INFO"
    private const val KEY_WIDGET_TODO_ITEMS = "extensionData"
    private const val KEY_FLUTTER_FORCE_THEME = "flutter.forceTheme"
    private const val KEY_FLUTTER_DEEP_LINK = "flutter.deepLink"
    private const val FLUTTER_SHARED_PREFERENCES = "FlutterSharedPreferences"

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var flutterSharedPreferences: SharedPreferences

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        flutterSharedPreferences = context.getSharedPreferences(FLUTTER_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Falls back to a new WidgetInfo for this id when the key is absent or holds an empty string;
     * otherwise decodes the stored JSON.
     */
    fun getWidgetInfo(appWidgetId: Int): WidgetInfo {
        val widgetInfoJson = sharedPreferences.getString(makePrefKeyBy(appWidgetId), "")

        return if (widgetInfoJson.isNullOrEmpty()) {
            WidgetInfo(appWidgetId)
        } else {
            Gson().fromJson(widgetInfoJson, WidgetInfo::class.java)
        }
    }

    fun saveWidgetInfo(appWidgetId: Int, widgetInfo: WidgetInfo) {
        sharedPreferences.edit {
            putString(makePrefKeyBy(appWidgetId), Gson().toJson(widgetInfo))
        }
    }

    /**
     * Only checks for a non-empty string and does not parse it.
     */
    fun alreadyExistAppWidgetInfo(appWidgetId: Int): Boolean {
        val widgetInfoJson = sharedPreferences.getString(makePrefKeyBy(appWidgetId), "")
        return !widgetInfoJson.isNullOrEmpty()
    }

    /**
     * A null map is still written, as Gson's JSON text for null, and replaces any earlier data.
     */
    fun saveWidgetTodoItems(extensionData: Map<String, Any>?) {
        sharedPreferences.edit {
            putString(KEY_WIDGET_TODO_ITEMS, Gson().toJson(extensionData))
        }
    }

    /**
     * Defaults to an empty JSON object when nothing has been stored.
     */
    fun getTodoItemJson(): String? = sharedPreferences.getString(KEY_WIDGET_TODO_ITEMS, "{}")

    fun getFlutterWidgetInfoJson(): String? = flutterSharedPreferences.getString(KEY_FLUTTER_WIDGET_INFO, "")

    /**
     * For example, widget id 7 gives the key GLANCE_WIDGET_INFO_7.
     */
    private fun makePrefKeyBy(appWidgetId: Int): String = "${KEY_WIDGET_INFO}_$appWidgetId"

    @e_2
    private fun saveFlutterWidgetInfo(widgetInfo: WidgetInfo) {
        flutterSharedPreferences.edit {
            putString(KEY_FLUTTER_WIDGET_INFO, Gson().toJson(widgetInfo))
        }
    }

    fun removeFlutterWidgetInfo() {
        flutterSharedPreferences.edit {
            remove(KEY_FLUTTER_WIDGET_INFO)
        }
    }

    /**
     * Despite its flutter prefix, this key lives in the package-named file; returns 0 when nothing
     * was saved.
     */
    fun getForceTheme(): Int {
        return sharedPreferences.getInt(KEY_FLUTTER_FORCE_THEME, 0)
    }

    fun saveForceTheme(themeMode: Int) {
        sharedPreferences.edit {
            putInt(KEY_FLUTTER_FORCE_THEME, themeMode)
        }
    }

    fun saveDeepLink(deepLink: String) {
        flutterSharedPreferences.edit {
            putString(KEY_FLUTTER_DEEP_LINK, deepLink)
        }
    }

    fun removeDeepLink() {
        flutterSharedPreferences.edit {
            remove(KEY_FLUTTER_DEEP_LINK)
        }
    }

}
