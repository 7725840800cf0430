/*
 * Installs a process-wide crash handler when the application starts. Each uncaught exception is
 * logged, then appended with a timestamp and full stack trace to a text file, and then handed on
 * to the handler that was installed before.
 */
package com.dorrato

import android.app.Application

class CouponApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Keep the previous handler so the crash is still passed on after logging
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            android.util.Log.e("DorraTo", "未捕获异常", e)
            // Any failure while writing the file is ignored, so the chained handler below still
            // runs.
            try {
                val f = java.io.File(getExternalCacheDir(), "crash_log.txt")
                f.appendText("\n\n=== ${java.util.Date()} ===\n")
                f.appendText(java.io.StringWriter().also { w ->
                    e.printStackTrace(java.io.PrintWriter(w))
                }.toString())
            } catch (ex: Exception) { }
            defaultHandler?.uncaughtException(t, e)
        }
    }
}
