/*
 * Response shapes for the REST endpoints, plus ChatSessionBus, which carries a session and whether
 * it was removed.
 */
package io.channel.plugin.android.model.response

import com.zoyi.channel.plugin.android.model.rest.Message
import io.channel.plugin.android.model.api.*

internal data class ChatSessionBus(val session: Session, val removed: Boolean)

/**
 * ChannelIO.boot stores every field: the JWT goes to preferences and the rest go to their stores.
 */
internal data class BootResponse(val channel: Channel, val user: User, val defaultBotId: String?, val jwt: String)

internal data class OperatorsResponse(val channel: Channel, val managers: List<Manager>)

internal data class HomeResponse(
    val userChats: List<UserChat>,
    val sessions: List<Session>,
    val messages: List<Message>,
    val managers: List<Manager>,
    val bots: List<Bot>,
    val loungeMediaTypes: List<String>,
    val appWidgetInstallations: List<AppWidgetInstallation>
)

internal data class LoungeMediaResponse(val loungeMedia: List<Map<String, String>>)

internal data class ConnectResponse(val uri: String?)
