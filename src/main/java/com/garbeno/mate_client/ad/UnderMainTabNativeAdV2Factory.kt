/*
 * Builds the native ad view shown under the main tab. It inflates a bound layout, sets the
 * background and text colour from the theme options, fills the headline and body from the ad, then
 * registers a click area and attaches the ad. No icon asset is bound in this layout. The ad's icon
 * only decides which role the click area takes.
 */
package com.garbeno.mate_client.ad

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garbeno.mate_client.R
import com.garbeno.mate_client.databinding.UnderMainTabNativeAdV2Binding
import com.garbeno.mate_client.util.resolveThemeColor
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class UnderMainTabNativeAdV2Factory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {
    companion object {
        const val FACTORY_ID = "underMainTabV2"
    }

    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: Map<String, Any>?
    ): NativeAdView {
        val binding = UnderMainTabNativeAdV2Binding.inflate(LayoutInflater.from(context))
        val nativeAdView = binding.root
        // This colour is kept when no theme callback runs. The deep black callback also sets it
        // back to this same value.
        var textColor = context.getColor(R.color.native_ad_text_default)

        // Each callback sets the background drawable and the text colour that the headline and
        // body blocks read afterwards.
        customOptions.resolveThemeColor(
            onLight = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_light)
                textColor = context.getColor(R.color.under_main_tab_text_light)
            },
            onWarmDark = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_warm_dark)
                textColor = context.getColor(R.color.under_main_tab_text_warm_dark)
            },
            onDeepBlack = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_deep_black)
                textColor = context.getColor(R.color.native_ad_text_default)
            }
        )


        when (val headline: String? = nativeAd.headline) {
            null -> binding.adHeadline.visibility = View.GONE
            else -> {
                binding.let {
                    // The headline is flattened to one line. A null headline hides the view
                    // instead.
                    it.adHeadline.text = headline.replace("\n", " ")
                    nativeAdView.headlineView = it.adHeadline
                    it.adHeadline.setTextColor(textColor)
                }
            }
        }

        when (val body = nativeAd.body) {
            null -> binding.adBody.visibility = View.GONE
            else -> {
                binding.let {
                    // The body gets the same treatment as the headline plus a colon prefix. For
                    // example, "Fast", a newline, then "setup" becomes ": Fast setup".
                    it.adBody.text = ": ${body.replace("\n", " ")}"
                    nativeAdView.bodyView = it.adBody
                    it.adBody.setTextColor(textColor)
                }
            }
        }

        // The click area is registered as the icon view when there is an icon, otherwise as the headline view
        when (nativeAd.icon) {
            // With an icon, adClickArea is registered as the icon view, since no icon view is set
            // earlier. Without one, it replaces the headline view set above.
            null -> nativeAdView.headlineView = binding.adClickArea
            else -> nativeAdView.iconView = binding.adClickArea
        }

        // The ad is attached last, after the headline, body and click area views are registered.
        nativeAdView.nativeAd = nativeAd
        return nativeAdView
    }
}
