/*
 * Single-method callback contract whose run() takes no input and returns nothing.
 */
package app.callback

interface Callback<IT, SL> {
    fun run()
}
