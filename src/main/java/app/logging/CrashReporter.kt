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

    fun log(message: String) {
        try {
            FirebaseCrashlytics.getInstance().log(message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
