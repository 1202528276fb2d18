package app.validation

interface ErrorHandler<T : Throwable> {

    fun getType(): Class<T>

    fun onError(error: Throwable)
}
