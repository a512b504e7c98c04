/*
 * Result types for a handled action: Close with a wam id; success that opens a wam app with a
 * request body, or opens a web URL; or failure with an error type. CommandActionResult wraps a Wam
 * or Web action. WamDataRequestBody is the payload that LoungeActivity serializes and posts when a
 * wam app opens.
 */
package io.channel.plugin.android.feature.chat.model

import io.channel.plugin.android.model.api.Action

internal sealed class ActionHandledResult {
    data class Close(val wamId: String) : ActionHandledResult()

    sealed class Success : ActionHandledResult() {
        data class Wam(val appId: String, val wamId: String, val wamDataRequestBody: WamDataRequestBody) : Success()
        data class Web(val url: String) : Success()
    }

    sealed class Fail : ActionHandledResult() {
        data class Error(val type: ActionHandlerErrorType) : Fail()
    }
}

internal sealed class ActionHandlerErrorType {
    data class Exception(val throwable: Throwable) : ActionHandlerErrorType()
    /**
     * Data objects print their bare names, and the error toast shows those names.
     */
    data object NotSupportedVersion : ActionHandlerErrorType()
    data object Unknown : ActionHandlerErrorType()
}

internal sealed class CommandActionResult {
    data class Wam(val wamAction: Action.Wam) : CommandActionResult()
    data class Web(val webAction: Action.Web) : CommandActionResult()
}

internal data class WamDataRequestBody(val actionData: Map<String, Any?>?, val agentArgs: AgentArgs, val primitive: Primitive) {
    data class AgentArgs(val wamId: String, val language: String, val appearance: String)

    /**
     * wamPage becomes the last segment of the URL the body is posted to.
     */
    data class Primitive(
        val wamPage: String,
        val channelId: String,
        val appId: String,
        val accessToken: String,
        val refreshToken: String,
        val chatId: String?,
        val chatKind: String
    )
}
