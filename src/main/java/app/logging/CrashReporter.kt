/*
 * Sends exceptions and breadcrumb messages to Firebase Crashlytics. Any exception thrown while
 * calling Crashlytics is printed instead of propagated, and every alias funnels into `exception`
 * or `log`.
 */
package app.logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {

    fun exception(ex: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(ex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordException(ex: Throwable) = exception(ex)

    @JvmStatic
    fun recordException2(ex: Throwable) = exception(ex)

    fun report(ex: Throwable) = exception(ex)

    fun log2(message: String) = log(message)

    fun log(message: String) {
        try {
            FirebaseCrashlytics.getInstance().log(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
