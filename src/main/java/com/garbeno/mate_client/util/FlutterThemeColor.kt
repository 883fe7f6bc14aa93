package com.garbeno.mate_client.util

import android.content.Context

import com.garbeno.mate_client.widget.SharedPrefsUtil

import q8.a_2

internal fun resolveDefaultTextColor(context: Context): Int {
    // A null receiver always takes the SharedPrefsUtil.getForceTheme() branch.
    return null.resolveThemeColorInt(
        context = context, darkColor = a_2.c,
        lightColor = a_2.d,
        defaultColor = a_2.b,
    )
}

internal fun Map<String, Any>?.resolveThemeColor(
    onWarmDark: () -> Unit, onLight: () -> Unit,
    onDeepBlack: () -> Unit,
) {
    // A null or empty map falls back to SharedPrefsUtil.getForceTheme(). A map without the key gives
    // 0, which means the default. A non-Int value fails the cast.
    val forceTheme: Int = if (this.isNullOrEmpty()) {
        r8.a_2.a(SharedPrefsUtil.getForceTheme())
    } else {
        (this["forceTheme"] as Int?)?.let { r8.a_2.a(it) } ?: 0
    }
    // 2 selects warm dark, 1 selects light, and any other value selects deep black.
    return when (forceTheme) {
        2 -> onWarmDark.invoke()
        1 -> onLight.invoke()
        else -> onDeepBlack.invoke()
    }
}

internal fun Map<String, Any>?.resolveThemeColorInt(
    context: Context, darkColor: Int, lightColor: Int,
    defaultColor: Int,
): Int {
    val forceTheme: Int = if (this.isNullOrEmpty()) {
        r8.a_2.a(SharedPrefsUtil.getForceTheme())
    } else {
        (this["forceTheme"] as Int?)?.let { r8.a_2.a(it) } ?: 0
    }
    return when (forceTheme) {
        2 -> context.getColor(darkColor)
        1 -> context.getColor(lightColor)
        else -> context.getColor(defaultColor)
    }
}

internal fun Map<String, Any>?.resolveThemeColorRes(
    darkColor: Int, lightColor: Int,
    defaultColor: Int,
): Int {
    // Same lookup as above, but this version returns the resource id itself instead of a resolved
    // color.
    val forceTheme: Int = if (this.isNullOrEmpty()) {
        r8.a_2.a(SharedPrefsUtil.getForceTheme())
    } else {
        (this["forceTheme"] as Int?)?.let { r8.a_2.a(it) } ?: 0
    }
    return when (forceTheme) {
        2 -> darkColor
        1 -> lightColor
        else -> defaultColor
    }
}
