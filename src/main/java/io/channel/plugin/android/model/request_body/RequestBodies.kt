/*
 * JSON request bodies for the app store API: calling a command with optional chat input, creating
 * a token from a JWT, and refreshing a token.
 */
package io.channel.plugin.android.model.request_body

import io.channel.plugin.android.model.event.Trigger

internal data class CallCommandRequestBody(val input: Input?, val params: Map<String, Any?>, val trigger: Trigger, val language: String) {
    data class Input(val chatId: String, val chatType: String)
}

internal data class CreateAuthTokenRequestBody(val jwt: String)

internal data class RefreshAuthTokenRequestBody(val refreshToken: String)
