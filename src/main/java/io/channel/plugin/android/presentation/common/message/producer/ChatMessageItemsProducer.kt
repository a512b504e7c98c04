/*
 * Merges chats, sessions, messages, senders and the channel from bulk responses and live updates
 * into one list of chat rows. Every handler changes the cached maps inside produce, which then
 * rebuilds all rows and passes them to onItems, newest first. A row's name comes from the last
 * message's sender, or else the default bot, or else the channel name.
 */
package io.channel.plugin.android.presentation.common.message.producer

import com.zoyi.channel.plugin.android.model.rest.Message
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.presentation.common.message.model.ChatMessageContentItem

internal class ChatMessageItemsProducer(private val onItems: (List<ChatMessageContentItem>) -> Unit) {
    private val userChats = mutableMapOf<String, UserChat>()
    private val sessions = mutableMapOf<String, Session>()
    private val lastMessages = mutableMapOf<String, Message>()
    // Keyed "personType-personId", as a message names its sender
    private val names = mutableMapOf<String, String?>()
    private var defaultBotId: String? = null
    private var channel: Channel? = null

    fun handleResponse(userChats: List<UserChat>, sessions: List<Session>, messages: List<Message>, managers: List<Manager>, bots: List<Bot>) =
        produce { (userChats + sessions + messages + managers + bots).forEach(::put) }

    fun handleUserSocketData(userChat: UserChat, session: Session?, message: Message?, manager: Manager?, bot: Bot?) =
        produce { listOf(userChat, session, message, manager, bot).forEach(::put) }

    fun handleUserChatSocketData(userChat: UserChat, message: Message?, manager: Manager?, bot: Bot?) =
        handleUserSocketData(userChat, null, message, manager, bot)

    /**
     * A null session removes the chat's badge.
     */
    fun handleSession(chatId: String, session: Session?) = produce { if (session == null) sessions.remove(chatId) else put(session) }
    fun handleMessage(message: Message) = produce { put(message) }
    fun handleManager(manager: Manager) = produce { put(manager) }
    fun handleBot(bot: Bot) = produce { put(bot) }
    fun handleChannel(channel: Channel) = produce { put(channel) }
    fun handleDefaultBotId(botId: String?) = produce { defaultBotId = botId }
    fun handleUserChatDelete(chatId: String) = produce { userChats.remove(chatId) }

    // The default bot id stays, as it is bound once
    fun reset() {
        listOf(userChats, sessions, lastMessages, names).forEach { it.clear() }
        channel = null
    }

    /**
     * Null values and other types are ignored. A message replaces the stored one unless it is
     * older, so of two messages with the same time the later arrival wins.
     */
    private fun put(item: Any?) {
        when (item) {
            is UserChat -> userChats[item.id] = item
            is Session -> sessions[item.chatId] = item
            is Message -> if (item.createdAt >= (lastMessages[item.chatId]?.createdAt ?: 0L)) lastMessages[item.chatId] = item
            is Manager -> names["manager-${item.id}"] = item.name
            is Bot -> names["bot-${item.id}"] = item.name
            is Channel -> channel = item
        }
    }

    private fun produce(change: () -> Unit) {
        change()
        // Example: chat a, updated at 10 with its last message at 40, sorts above chat c, updated
        // at 20. A chat with alert 0 gets no badge.
        onItems(userChats.values.map { userChat ->
            val message = lastMessages[userChat.id]
            // Name keys follow the sender, e.g. manager-m. An unknown sender falls back to
            // bot-<default id>, then to the channel name.
            ChatMessageContentItem(
                userChat.id,
                maxOf(userChat.updatedAt, message?.createdAt ?: 0L),
                sessions[userChat.id]?.alert?.takeIf { it > 0 },
                message?.plainText,
                names["${message?.personType}-${message?.personId}"] ?: names["bot-$defaultBotId"] ?: channel?.name
            )
        }.sortedByDescending { it.updatedAt })
    }
}
