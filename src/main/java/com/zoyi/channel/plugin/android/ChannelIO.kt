/*
 * Boots the plugin. It first stores the application context, then calls the boot endpoint; on
 * success it saves the JWT and fills the user, default bot and channel stores.
 */
package com.zoyi.channel.plugin.android

import android.content.Context
import com.zoyi.channel.plugin.android.global.*
import com.zoyi.channel.plugin.android.store.*

object ChannelIO {
    private lateinit var appContext: Context

    fun getAppContext() = appContext

    fun boot(context: Context, pluginKey: String, memberId: String) {
        appContext = context.applicationContext
        Api.boot(pluginKey, memberId).call {
            PrefSupervisor.setJwt(appContext, it.jwt)
            UserStore.get().user.set(it.user)
            BotStore.get().defaultBotId.set(it.defaultBotId)
            ChannelStore.get().channelState.set(it.channel)
        }
    }
}
