/*
 * Dispatches a throwable to the handler registered for its exact class, falling back to a default
 * handler. A later registration for the same class replaces the earlier one.
 */
package com.garvarix.passwallet.utils.validator

import app.validation.ErrorHandler

class ValidationHandlerRegistry {
    private var defaultHandler: ErrorHandler<out Throwable>? = null
    private val handlers = HashMap<Class<out Throwable>, ErrorHandler<out Throwable>>()

    fun handle(e: Throwable?) {
        e?.let {
            // Lookup is by exact runtime class, so subclasses miss. handle returns Unit, so the
            // default runs only when no entry exists. A null e does nothing.
            handlers[it::class.java]?.handle(it)
                ?: defaultHandler?.handle(it)
        }
    }

    fun addHandler(handler: ErrorHandler<out Throwable>) {
        handlers[handler.type] = handler
    }

    fun setDefaultHandler(handler: ErrorHandler<out Throwable>) {
        defaultHandler = handler
    }

    fun onInputError(action: (ValidationException.InputData) -> Unit) {
        addHandler(
            object : ErrorHandler<ValidationException.InputData> {

                override val type: Class<ValidationException.InputData> =
                    ValidationException.InputData::class.java

            override fun handle(e: Throwable) {
                require(e is ValidationException.InputData)
                action(e)
            }
        })
    }

}
