/*
 * Wraps the inflated layout for the native ad on the to-do item options screen, giving typed
 * access to its NativeAdView root and five child views. inflate is the only way to build one. The
 * private constructor looks up each child once by id, so callers read these fields instead of
 * searching the view tree again.
 */
package com.garbeno.mate_client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.garbeno.mate_client.R;

/**
 * View binding for res/layout/todo_item_options_native_ad.xml, as the Android build generates it.
 */
public final class TodoItemOptionsNativeAdBinding {
    private final NativeAdView rootView;
    public final ImageView adBackground;
    public final TextView adBody;
    public final View adClickArea;
    public final TextView adHeadline;
    public final ImageView adIcon;

    /**
     * findViewById returns null for an id the inflated layout lacks, so a field is null if this
     * class and the layout XML disagree.
     */
    private TodoItemOptionsNativeAdBinding(NativeAdView rootView) {
        this.rootView = rootView;
        adBackground = rootView.findViewById(R.id.ad_background);
        adBody = rootView.findViewById(R.id.ad_body);
        adClickArea = rootView.findViewById(R.id.ad_click_area);
        adHeadline = rootView.findViewById(R.id.ad_headline);
        adIcon = rootView.findViewById(R.id.ad_icon);
    }

    public NativeAdView getRoot() {
        return rootView;
    }

    public static TodoItemOptionsNativeAdBinding inflate(LayoutInflater inflater) {
        // The view is inflated with no parent and is not attached, so the caller places it. The
        // cast holds only while the layout's root element is a NativeAdView.
        return new TodoItemOptionsNativeAdBinding((NativeAdView) inflater.inflate(R.layout.todo_item_options_native_ad, null, false));
    }
}
