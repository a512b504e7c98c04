/*
 * Defines the action keys for bindings and Binding, a handle that can be stopped and that a
 * presenter can hold under an action key.
 */
package com.zoyi.channel.plugin.android.bind

import io.channel.plugin.android.base.presenter.BasePresenter

internal enum class BindAction { GET_LOUNGE_MEDIA, FETCH_LOUNGE, BIND_BOT, READ_CHATS }

internal fun interface Binding {
    fun unbind()
    fun isRunning(): Boolean = true
    fun bind(presenter: BasePresenter, action: BindAction? = null) = presenter.bind(this, action)
}
