package app.validation

/**
 * Handles throwables and exposes the Class of T it targets. `handle` itself accepts any Throwable.
 */
interface ErrorHandler<T : Throwable> {

    val type: Class<T>

    fun handle(e: Throwable)
}
