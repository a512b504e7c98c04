/*
 * Runs the callback once right away if a channel is already stored, then again on every later
 * channel set, including a set to null.
 */
package com.zoyi.channel.plugin.android.selector

import com.zoyi.channel.plugin.android.bind.Binding
import com.zoyi.channel.plugin.android.store.ChannelStore

internal object LoungeSelector {
    fun bindFetchEvent(callback: () -> Unit): Binding {
        val channelState = ChannelStore.get().channelState
        if (channelState.get() != null) callback()
        return channelState.observe { callback() }
    }
}
