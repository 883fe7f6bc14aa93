package r8

/**
 * Turns a stored force-theme value into the code that FlutterThemeColor reads: the Flutter side
 * already stores 0 (follow the system), 1 (light) or 2 (dark), so the value is the code.
 */
object a_2 {
    fun a(forceTheme: Int): Int = forceTheme
}
