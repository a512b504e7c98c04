/*
 * Reports "dark" or "light" from the context's current night-mode setting.
 */
package io.channel.plugin.android.util

import android.content.Context

internal class AppearanceProvider(private val context: Context) {
    fun getAppearance() = if (context.resources.configuration.isNightModeActive) "dark" else "light"
}
