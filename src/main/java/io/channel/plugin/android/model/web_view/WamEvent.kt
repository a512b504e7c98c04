/*
 * Events posted back by a page in the wam WebView. TypeDeserializer picks the subclass from the
 * JSON "type" name, ignoring case. Close may carry a nested Command, and AuthTokenUpdated carries
 * new token values.
 */
package io.channel.plugin.android.model.web_view

import io.channel.plugin.android.model.api.Action

internal sealed class WamEvent {
    data class Close(val wamId: String, val attributes: Attributes) : WamEvent() {
        data class Attributes(val wamEvent: Command?)
    }

    data class Command(val attributes: Action.Command.Attributes) : WamEvent()

    data class AuthTokenUpdated(val attributes: Attributes) : WamEvent() {
        data class Attributes(
            val accessToken: String,
            val expiresAt: Long,
            val refreshToken: String,
            val refreshTokenExpiresAt: Long
        )
    }
}
