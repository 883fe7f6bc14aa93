package com.garbeno.mate_client.ad

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.garbeno.mate_client.R
import com.garbeno.mate_client.databinding.TodoItemOptionsNativeAdBinding
import com.garbeno.mate_client.util.resolveThemeColor
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class TodoItemOptionsFactory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {
    companion object {
        const val FACTORY_ID = "todoItemOptions"
    }

    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: Map<String, Any>?
    ): NativeAdView {
        val binding = TodoItemOptionsNativeAdBinding.inflate(LayoutInflater.from(context))
        val nativeAdView = binding.root
        // This colour is kept when none of the theme callbacks below runs, including when
        // customOptions is null and the helper calls none of them.
        var textColor = context.getColor(R.color.native_ad_text_default)

        customOptions.resolveThemeColor(
            onLight = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_light)
                textColor = context.getColor(R.color.todo_item_options_text_light)
            },
            onWarmDark = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_warm_dark)
                textColor = context.getColor(R.color.todo_item_options_text_warm_dark)
            },
            onDeepBlack = {
                binding.adBackground.setImageResource(R.drawable.native_ad_background_deep_black)
                textColor = context.getColor(R.color.todo_item_options_text_deep_black)
            }
        )

        // The icon is registered only when the ad supplies one. Otherwise its view is set to GONE,
        // so it takes no layout space.
        when (val icon = nativeAd.icon) {
            null -> binding.adIcon.visibility = View.GONE
            else -> {
                binding.let {
                    it.adIcon.setImageDrawable(icon.drawable)
                    nativeAdView.iconView = it.adIcon
                }
            }
        }

        when (val headline: String? = nativeAd.headline) {
            null -> binding.adHeadline.visibility = View.GONE
            else -> {
                binding.let {
                    // Newlines are flattened so the headline stays on one line.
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
                    // Newlines become spaces and a colon prefix is added. For example, a body of
                    // "Fast", a newline, then "setup" is shown as ": Fast setup".
                    it.adBody.text = ": ${body.replace("\n", " ")}"
                    nativeAdView.bodyView = it.adBody
                    it.adBody.setTextColor(textColor)
                }
            }
        }

        // The click area is registered as the icon view when there is an icon, otherwise as the headline view
        when (nativeAd.icon) {
            // This runs after the icon and headline blocks, so it replaces the view registered
            // there with adClickArea. With no icon, the headline view becomes the click area even
            // when a headline was bound above.
            null -> nativeAdView.headlineView = binding.adClickArea
            else -> nativeAdView.iconView = binding.adClickArea
        }

        // The ad is attached only after every asset view has been registered on nativeAdView.
        nativeAdView.nativeAd = nativeAd

        return nativeAdView
    }
}
