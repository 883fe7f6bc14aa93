/*
 * Builds the native ad view for the layout from MyTabNativeAdBinding, coloring the headline and
 * body with values resolved from the custom options the plugin passes in. Both colors are worked
 * out before any text is filled. Each present asset then gets its text, its registration with the
 * root and its color. A missing asset is hidden but keeps its space, and the ad is bound to the
 * root last.
 */
package com.garbeno.mate_client.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.garbeno.mate.R;
import com.garbeno.mate_client.util.FlutterThemeColorKt;
import com.garbeno.mate_client.databinding.MyTabNativeAdBinding;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

public final class MyTabNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    public static final String FACTORY_ID = "myTab";

    private final Context context;

    public MyTabNativeAdFactory(Context context) {
        this.context = context;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, ? extends Object> customOptions) {

        final MyTabNativeAdBinding binding = MyTabNativeAdBinding.inflate(LayoutInflater.from(context));
        final NativeAdView root = binding.getRoot();

        // Passes the custom options and three headline color resources to resolveThemeColor. The
        // resulting int color is applied only when a headline exists.
        final int headlineColor = FlutterThemeColorKt.resolveThemeColor(
                context,
                customOptions,
                R.color.my_tab_ad_headline_color_force_dark,
                R.color.my_tab_ad_headline_color_force_light,
                R.color.my_tab_ad_headline_color
        );

        final int bodyColor = FlutterThemeColorKt.resolveThemeColor(
                context,
                customOptions,
                R.color.my_tab_ad_body_color_force_dark,
                R.color.my_tab_ad_body_color_force_light,
                R.color.my_tab_ad_body_color
        );

        final String headline = nativeAd.getHeadline();
        if (headline != null) {
            binding.headline.setText(headline.replace("\n", " "));
            root.setHeadlineView(binding.headline);
            binding.headline.setTextColor(headlineColor);
        } else {
            // INVISIBLE keeps the headline's space in the layout instead of removing it.
            binding.headline.setVisibility(View.INVISIBLE);
        }

        final String body = nativeAd.getBody();
        if (body != null) {
            // Visibility is set in both branches, so the body's state never depends on the
            // layout's default.
            binding.body.setVisibility(View.VISIBLE);
            binding.body.setText(body.replace("\n", " "));
            root.setBodyView(binding.body);
            binding.body.setTextColor(bodyColor);
        } else {
            binding.body.setVisibility(View.INVISIBLE);
        }

        root.setNativeAd(nativeAd);

        return root;
    }
}
