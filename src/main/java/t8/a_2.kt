package t8

import android.util.Log

/**
 * The app's logger, under the name that DataLayerManager imports.
 */
object a_2 {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }
}
