/*
 * Wraps a State so that a new observer first receives the current value, then every later set.
 */
package com.zoyi.channel.plugin.android.store.binder

import com.zoyi.channel.plugin.android.bind.Binding
import com.zoyi.channel.plugin.android.store.State

internal class Binder1<T>(private val state: State<T>) {
    fun bind(callback: (T) -> Unit): Binding {
        callback(state.get())
        return state.observe(callback)
    }
}
