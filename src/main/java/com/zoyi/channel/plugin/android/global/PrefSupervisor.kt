/*
 * Stores the session JWT in private SharedPreferences named "plugin". setJwt writes asynchronously
 * through apply, and a null value removes the entry.
 */
package com.zoyi.channel.plugin.android.global

import android.content.Context

internal object PrefSupervisor {
    private fun prefs(context: Context) = context.getSharedPreferences("plugin", Context.MODE_PRIVATE)
    fun getJwt(context: Context): String? = prefs(context).getString("jwt", null)
    fun setJwt(context: Context, jwt: String?) = prefs(context).edit().putString("jwt", jwt).apply()
}
