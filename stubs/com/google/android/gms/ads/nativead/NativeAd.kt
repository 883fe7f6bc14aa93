// Stand-in for the Mobile Ads SDK's native ad and its view (an ad service, not rebuilt here): an ad's
// assets, and the FrameLayout that holds the views showing them and the ad they show.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd(val headline: String?, val body: String?, val icon: Image?) {
    class Image(val drawable: Drawable?)
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var iconView: View? = null
    var nativeAd: NativeAd? = null
}
