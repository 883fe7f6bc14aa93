/*
 * Checks the two native ad factories that MainActivity registers on the Google Mobile Ads plugin.
 * Each factory is fetched by id and used to build a view from a NativeAd. The tests read back
 * texts, text colours, the background drawable and the views registered on the NativeAdView, with
 * the theme coming either from the options or from the value saved through SharedPrefsUtil. They
 * also check that the factories go away when the activity is destroyed.
 */
package com.garbeno.mate_client.ad

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbeno.mate_client.MainActivity
import com.garbeno.mate_client.R
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeAdFactoriesTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = controller.get().flutterEngine!!
    private val plugin = engine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin

    /** What Dart's native ad with that factory id gets from the plugin. */
    private fun show(factoryId: String, ad: NativeAd, options: Map<String, Any>): NativeAdView =
        plugin.getNativeAdFactory(factoryId)!!.createNativeAd(ad, options)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!
    /**
     * Reads ImageView's private mResource field, the id last set through setImageResource, because
     * ImageView has no public getter for it.
     */
    private fun background(view: View): Int = ReflectionHelpers.getField(view.findViewById<ImageView>(R.id.ad_background)!!, "mResource")

    @Test
    fun todoItemOptionsShowsTheAdInTheLightThemeAndRegistersTheClickArea() {
        val context = controller.get()
        // forceTheme 1 selects the light colours. The headline "A\nB" shows as "A B" and the body
        // "x\ny" as ": x y": newlines become spaces and the body gets a ": " prefix.
        val view = show("todoItemOptions", NativeAd("A\nB", "x\ny", NativeAd.Image(ColorDrawable(0))), mapOf("forceTheme" to 1))

        assertEquals("A B", text(view, R.id.ad_headline).text.toString())
        assertEquals(": x y", text(view, R.id.ad_body).text.toString())
        assertEquals(context.getColor(R.color.todo_item_options_text_light), text(view, R.id.ad_headline).currentTextColor)
        assertEquals(R.drawable.native_ad_background_light, background(view))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ad_icon)!!.visibility)
        // When the ad has an image, the click area is the view that NativeAdView reports as its
        // icon view.
        assertSame(view.findViewById(R.id.ad_click_area), view.iconView)
        assertEquals("A B", (view.headlineView as TextView).text.toString())

        // With no body and no image, both the icon and the body are hidden, and the click area is
        // registered as the headline view instead.
        val noIcon = show("todoItemOptions", NativeAd("A", null, null), mapOf("forceTheme" to 1))
        assertEquals(View.GONE, noIcon.findViewById<View>(R.id.ad_icon)!!.visibility)
        assertEquals(View.GONE, noIcon.findViewById<View>(R.id.ad_body)!!.visibility)
        assertSame(noIcon.findViewById(R.id.ad_click_area), noIcon.headlineView)
    }

    @Test
    fun underMainTabUsesTheWarmDarkThemeAndTheFactoriesGoWithTheEngine() {
        // forceTheme 2 gives the warm dark text colour and background in this layout.
        val view = show("underMainTabV2", NativeAd("A", "b", null), mapOf("forceTheme" to 2))

        assertEquals(controller.get().getColor(R.color.under_main_tab_text_warm_dark), text(view, R.id.ad_body).currentTextColor)
        assertEquals(R.drawable.native_ad_background_warm_dark, background(view))
        assertEquals("A", view.nativeAd!!.headline)

        // Without options the theme saved by forceTheme decides; with none saved, deep black.
        assertEquals(R.drawable.native_ad_background_deep_black, background(show("underMainTabV2", NativeAd("A", "b", null), emptyMap())))
        // Once 1 is saved, an ad shown with no options uses the light background.
        SharedPrefsUtil.saveForceTheme(1)
        assertEquals(R.drawable.native_ad_background_light, background(show("underMainTabV2", NativeAd("A", "b", null), emptyMap())))

        // Taking the activity through pause, stop and destroy removes both factory ids from the
        // plugin, which the test still holds.
        controller.pause().stop().destroy()
        assertNull(plugin.getNativeAdFactory("underMainTabV2"))
        assertNull(plugin.getNativeAdFactory("todoItemOptions"))
    }
}
