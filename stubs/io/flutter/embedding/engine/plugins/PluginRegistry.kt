// Stand-in for the Flutter engine's plugin registry (not served here): the plugins added to one engine.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin

class PluginRegistry {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins[plugin.javaClass] = plugin
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]
}
