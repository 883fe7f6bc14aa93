package Q8

/**
 * A marker annotation, kept under the name that SharedPrefsUtil uses. It changes nothing at run time.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class e_2
