/*
 * Holds app-wide observable values. State keeps one value and calls its observers synchronously on
 * every set. Each store object exposes its States through get(), which returns the object itself.
 */
package com.zoyi.channel.plugin.android.store

import com.zoyi.channel.plugin.android.bind.Binding
import io.channel.plugin.android.model.api.*
import java.util.Locale

internal class State<T>(private var value: T) {
    private val observers = mutableListOf<(T) -> Unit>()

    fun get() = value

    fun set(value: T) {
        this.value = value
        // Observers are notified even when the value is unchanged. Iterating a copy lets an
        // observer unbind during the notification.
        observers.toList().forEach { it(value) }
    }

    fun observe(observer: (T) -> Unit): Binding {
        observers += observer
        return Binding { observers -= observer }
    }
}

internal object ChannelStore {
    val channelState = State<Channel?>(null)
    fun get() = this
}

internal object UserStore {
    val user = State<User?>(null)
    fun get() = this
}

internal object BotStore {
    val defaultBotId = State<String?>(null)
    fun get() = this
}

internal object SettingsStore {
    val language = State(Locale.getDefault().language)
    fun get() = this
}
