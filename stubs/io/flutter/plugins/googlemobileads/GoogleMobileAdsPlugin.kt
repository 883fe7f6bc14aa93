// Stand-in for the google_mobile_ads Flutter plugin (an ad service, not rebuilt here): it keeps the
// native ad factories registered on each engine and hands one out by its factory id, as the plugin
// does when Dart shows a native ad.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

class GoogleMobileAdsPlugin : FlutterPlugin {

    interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView
    }

    private val nativeAdFactories = HashMap<String, NativeAdFactory>()

    fun getNativeAdFactory(factoryId: String): NativeAdFactory? = nativeAdFactories[factoryId]

    companion object {
        private fun pluginOf(engine: FlutterEngine) =
            engine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin?

        /** False when the plugin is not registered on the engine or the id is taken. */
        @JvmStatic
        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory): Boolean =
            pluginOf(engine)?.let { it.nativeAdFactories.putIfAbsent(factoryId, factory) == null } ?: false

        @JvmStatic
        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): NativeAdFactory? =
            pluginOf(engine)?.nativeAdFactories?.remove(factoryId)
    }
}
