/*
 * Plain data types parsed from server JSON. Action is a sealed set whose subclass TypeDeserializer
 * picks from the JSON "type" field, with Null standing for a missing type. AuthToken converts from
 * a stored AuthTokenEntity.
 */
package io.channel.plugin.android.model.api

import io.channel.plugin.android.store.model.AuthTokenEntity

/**
 * appMessengers feeds the contact buttons after filtering by AppMessengerBinder.
 */
internal data class Channel(val id: String, val name: String?, val appMessengers: List<AppMessenger>)

internal data class AppMessenger(val name: String)

internal data class User(val id: String?, val language: String?, val mainChatId: String?)

internal data class UserChat(val id: String, val updatedAt: Long)

/**
 * alert is the unread count; the message producer shows it only when it is above zero.
 */
internal data class Session(val chatId: String, val alert: Int)

internal data class Manager(val id: String, val name: String?)

internal data class Bot(val id: String, val name: String?)

internal data class AppWidgetInstallation(val appWidgetId: String, val name: String)

internal sealed class Action {
    data class Command(val attributes: Attributes) : Action() {
        data class Attributes(val appId: String, val name: String)
    }

    data class Wam(val attributes: Attributes) : Action() {
        data class Attributes(val appId: String, val name: String, val wamArgs: Map<String, Any?>?)
    }

    data class Web(val attributes: Attributes) : Action() {
        data class Attributes(val url: String)
    }

    data object Null : Action()
}

internal data class AuthToken(
    val channelId: String,
    val userId: String,
    val accessToken: String,
    val expiresAt: Long,
    val refreshToken: String,
    val refreshTokenExpiresAt: Long
) {
    companion object {
        /**
         * Drops the entity's appId and maps accessTokenExpiresAt back to expiresAt.
         */
        fun fromEntity(entity: AuthTokenEntity) = with(entity) {
            AuthToken(channelId, userId, accessToken, accessTokenExpiresAt, refreshToken, refreshTokenExpiresAt)
        }
    }
}

internal object ParamDefinition {
    data class TypedValue<T>(val value: T)
}
