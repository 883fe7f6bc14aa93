/*
 * Builds the native ad view for the chat rooms layout. Each call inflates a fresh layout binding,
 * fills the icon, headline and body from the loaded ad, and registers each filled view with the
 * NativeAdView root. The ad is bound to that root last.
 */
package com.garbeno.mate_client.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.garbeno.mate_client.databinding.ChatRoomsNativeAdBinding;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

public final class ChatRoomsNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    /**
     * Factory id string for this layout; the other factories use their own ids.
     */
    public static final String FACTORY_ID = "chatRooms";

    private final Context context;

    public ChatRoomsNativeAdFactory(Context context) {
        this.context = context;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, ? extends Object> map) {
        final ChatRoomsNativeAdBinding binding = ChatRoomsNativeAdBinding.inflate(LayoutInflater.from(context));
        final NativeAdView root = binding.getRoot();

        // The icon is optional. When it is absent, the icon view is left as inflated and is not
        // registered as the icon asset.
        final NativeAd.Image iconImage = nativeAd.getIcon();
        if(iconImage != null) {
            binding.icon.setImageDrawable(iconImage.getDrawable());
            root.setIconView(binding.icon);
        }

        final String headline = nativeAd.getHeadline();
        if (headline != null) {
            // Line breaks become spaces, so "New\nchat" shows as "New chat".
            binding.headline.setText(headline.replace("\n", " "));
            root.setHeadlineView(binding.headline);
        } else {
            binding.headline.setVisibility(View.INVISIBLE);
        }

        final String body = nativeAd.getBody();
        if (body != null) {
            binding.body.setVisibility(View.VISIBLE);
            binding.body.setText(body.replace("\n", " "));
            root.setBodyView(binding.body);
        } else {
            binding.body.setVisibility(View.INVISIBLE);
        }

        // Called after the asset views are registered, so the ad is tied to the views that were
        // actually filled.
        root.setNativeAd(nativeAd);

        return root;
    }
}
