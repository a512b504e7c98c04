/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package com.zoyi.channel.plugin.android.util

internal object TimeUtils {
    fun getCurrentTime() = System.currentTimeMillis()
}
