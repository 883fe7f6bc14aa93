package com.garbeno.mate_client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.garbeno.mate_client.R;

/**
 * View binding for res/layout/under_main_tab_native_ad_v2.xml, as the Android build generates it.
 */
public final class UnderMainTabNativeAdV2Binding {
    private final NativeAdView rootView;
    public final ImageView adBackground;
    public final TextView adBody;
    public final View adClickArea;
    public final TextView adHeadline;

    private UnderMainTabNativeAdV2Binding(NativeAdView rootView) {
        this.rootView = rootView;
        adBackground = rootView.findViewById(R.id.ad_background);
        adBody = rootView.findViewById(R.id.ad_body);
        adClickArea = rootView.findViewById(R.id.ad_click_area);
        adHeadline = rootView.findViewById(R.id.ad_headline);
    }

    public NativeAdView getRoot() {
        return rootView;
    }

    public static UnderMainTabNativeAdV2Binding inflate(LayoutInflater inflater) {
        // The root is returned without a parent. The cast fails if the layout's root element stops
        // being a NativeAdView.
        return new UnderMainTabNativeAdV2Binding((NativeAdView) inflater.inflate(R.layout.under_main_tab_native_ad_v2, null, false));
    }
}
