/*
 * Payloads of live user and chat updates. Every field except the user or chat may be null, and
 * only UserSocketData carries a session.
 */
package io.channel.plugin.android.model.socket

import com.zoyi.channel.plugin.android.model.rest.Message
import io.channel.plugin.android.model.api.*

internal data class UserChatSocketData(val userChat: UserChat, val message: Message?, val manager: Manager?, val bot: Bot?)

internal data class UserSocketData(val user: User, val userChat: UserChat?, val session: Session?, val message: Message?, val manager: Manager?, val bot: Bot?)
