/*
 * Passes error messages unchanged to android.util.Log at error level.
 */
package us.zoom.proguard

import android.util.Log

object Logger {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
