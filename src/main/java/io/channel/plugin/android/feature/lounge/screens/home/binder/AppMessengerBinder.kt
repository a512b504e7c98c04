/*
 * Publishes the current channel's messengers. "call" is dropped unless the device can call and the
 * user has a main chat. The list is republished on every channel set and whenever the main-chat
 * flag changes.
 */
package io.channel.plugin.android.feature.lounge.screens.home.binder

import com.zoyi.channel.plugin.android.store.ChannelStore
import com.zoyi.channel.plugin.android.store.binder.Binder1
import io.channel.plugin.android.base.presenter.BasePresenter
import io.channel.plugin.android.model.api.AppMessenger

internal class AppMessengerBinder(private val canCall: Boolean, private val onAppMessengersChange: (List<AppMessenger>) -> Unit) {
    private var hasMainChat = false

    fun bind(presenter: BasePresenter) = Binder1(ChannelStore.get().channelState).bind { publish() }.bind(presenter)

    fun setHasMainChat(hasMainChat: Boolean) {
        if (this.hasMainChat != hasMainChat) {
            this.hasMainChat = hasMainChat
            publish()
        }
    }

    private fun publish() = onAppMessengersChange(
        ChannelStore.get().channelState.get()?.appMessengers.orEmpty()
            .filter { it.name != "call" || (canCall && hasMainChat) }
    )
}
