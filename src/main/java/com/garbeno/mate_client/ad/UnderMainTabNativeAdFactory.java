/*
 * Builds the native ad view for the under-main-tab layout with a single text color, resolved from
 * the custom options, shared by headline and body. A missing headline or body is set to GONE,
 * which removes it from the layout. The body text gets a leading ": " separator, and the ad is
 * bound to the root after the assets are registered.
 */
package com.garbeno.mate_client.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.garbeno.mate.R;
import com.garbeno.mate_client.util.FlutterThemeColorKt;
import com.garbeno.mate_client.databinding.UnderMainTabNativeAdBinding;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

public final class UnderMainTabNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory  {
    public static final String FACTORY_ID = "underMainTab";

    private final Context context;

    public UnderMainTabNativeAdFactory(Context context) {
        this.context = context;
    }

    @Override
    public NativeAdView createNativeAd(
            NativeAd nativeAd,
            Map<String, ? extends Object> customOptions) {
        final UnderMainTabNativeAdBinding binding = UnderMainTabNativeAdBinding.inflate(LayoutInflater.from(context));
        final NativeAdView root = binding.getRoot();

        // One color serves both texts. It comes from resolveThemeColor, given the options and
        // three text color resources.
        final int color = FlutterThemeColorKt.resolveThemeColor(
                context,
                customOptions,
                R.color.under_main_tab_ad_text_color_force_dark,
                R.color.under_main_tab_ad_text_color_force_light,
                R.color.under_main_tab_ad_text_color);

        binding.getRoot().refreshDrawableState();

        final String headline = nativeAd.getHeadline();
        if (headline != null) {
            binding.headline.setText(headline.replace("\n", " "));
            root.setHeadlineView(binding.headline);
            binding.headline.setTextColor(color);
        } else {
            binding.headline.setVisibility(View.GONE);
        }

        final String body = nativeAd.getBody();
        if (body != null) {
            // Newlines become spaces and ": " is prefixed, so a body of "Big\nsale" is shown as ":
            // Big sale".
            binding.body.setText(": " + body.replace("\n", " "));
            root.setBodyView(binding.body);
            binding.body.setTextColor(color);
        } else {
            binding.body.setVisibility(View.GONE);
        }

        // Called after the asset views are set, so the ad is associated with the registered
        // headline and body.
        root.setNativeAd(nativeAd);

        return root;
    }
}
