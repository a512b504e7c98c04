/*
 * Turns chat actions into results on one shared flow that the chat screen collects. A command, a
 * widget trigger or a WAM event may go through one or more app-store calls before ending as a WAM
 * or web result. WAM results need an auth token. That token is taken from AuthTokenStore,
 * refreshed, or newly created, and every new token is written back to the store. Failures other
 * than coroutine cancellation are emitted as Fail.Error values, so callers never see those
 * exceptions.
 */
package io.channel.plugin.android.feature.chat.usecase

import com.zoyi.channel.plugin.android.ChannelIO
import com.zoyi.channel.plugin.android.global.PrefSupervisor
import com.zoyi.channel.plugin.android.store.SettingsStore
import com.zoyi.channel.plugin.android.store.UserStore
import io.channel.plugin.android.feature.chat.model.ActionHandledResult
import io.channel.plugin.android.feature.chat.model.ActionHandlerErrorType
import io.channel.plugin.android.feature.chat.model.CommandActionResult
import io.channel.plugin.android.feature.chat.model.WamDataRequestBody
import io.channel.plugin.android.model.api.Action
import io.channel.plugin.android.model.api.AuthToken
import io.channel.plugin.android.model.api.ParamDefinition
import io.channel.plugin.android.model.event.Trigger
import io.channel.plugin.android.model.request_body.CallCommandRequestBody
import io.channel.plugin.android.model.request_body.CreateAuthTokenRequestBody
import io.channel.plugin.android.model.request_body.RefreshAuthTokenRequestBody
import io.channel.plugin.android.model.web_view.WamEvent
import io.channel.plugin.android.network.ApiService
import io.channel.plugin.android.store.AuthTokenStore
import io.channel.plugin.android.store.model.AuthTokenEntity
import io.channel.plugin.android.util.AppearanceProvider
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own besides the flow, so all token state lives in AuthTokenStore and may
 * be shared with other code that uses the store.
 */
internal class ActionHandler(
    private val appearanceProvider: AppearanceProvider
) {
    @Suppress("PropertyName")
    private val _actionHandledSharedFlow = MutableSharedFlow<ActionHandledResult>()
    val actionHandledSharedFlow: SharedFlow<ActionHandledResult> = _actionHandledSharedFlow.asSharedFlow()

    /**
     * Asks the app store for a token using the saved JWT, sent as an empty string when none is
     * saved. The result is upserted for this app before it is returned, so the next lookup can
     * reuse it.
     */
    private suspend fun createAuthToken(channelId: String, appId: String): AuthToken {
        val jwt = PrefSupervisor.getJwt(ChannelIO.getAppContext())

        return ApiService.appStoreApi.createAuthToken(
            channelId = channelId,
            appId = appId,
            body = CreateAuthTokenRequestBody(
                jwt = jwt ?: ""
            )
        ).also { authToken ->
            AuthTokenStore.get().authTokens.upsert(AuthTokenEntity.of(authToken, appId))
        }
    }

    private suspend fun emitError(actionHandlerErrorType: ActionHandlerErrorType) {
        _actionHandledSharedFlow.emit(ActionHandledResult.Fail.Error(actionHandlerErrorType))
    }

    /**
     * Picks the cheapest valid path. A stored token whose access token is still valid is reused
     * with no network call. One with only a live refresh token is refreshed. Otherwise a new token
     * is created.
     */
    private suspend fun getOrCreateAuthToken(
        channelId: String,
        userId: String,
        appId: String
    ): AuthToken {
        val authTokens = AuthTokenStore.get().authTokens
        // The key joins the three ids with dashes; channel "c1", user "u1" and app "a1" give
        // "c1-u1-a1".
        val lastAuthToken = authTokens.get("$channelId-$userId-$appId")

        return when {
            lastAuthToken == null -> createAuthToken(channelId, appId)
            lastAuthToken.isAccessTokenExpired.not() -> AuthToken.fromEntity(lastAuthToken)
            lastAuthToken.isRefreshTokenExpired.not() -> {
                refreshToken(lastAuthToken.refreshToken, appId)
            }
            else -> {
                // The stale entry is dropped before creating a replacement, so it is gone even if
                // creation throws.
                authTokens.remove(lastAuthToken)
                createAuthToken(channelId, appId)
            }
        }
    }

    private suspend fun refreshToken(refreshToken: String, appId: String): AuthToken {
        return ApiService.appStoreApi.refreshAuthToken(
            body = RefreshAuthTokenRequestBody(refreshToken)
        ).also {
            AuthTokenStore.get().authTokens.upsert(AuthTokenEntity.of(it, appId))
        }
    }

    /**
     * Throws on any network failure. handleCommandAction converts those throws into emitted
     * errors.
     */
    private suspend fun resolveCommandAction(
        channelId: String,
        userId: String,
        chatId: String?,
        appId: String,
        commandName: String,
        trigger: Trigger,
        input: Map<String, ParamDefinition.TypedValue<*>> = emptyMap()
    ): CommandActionResult {
        var mAppId = appId
        var mCommandName = commandName

        var action: Action
        // A command may answer with another command; follow it until a Wam or Web action comes back
        while (true) {
            action = ApiService.appStoreApi.awaitCallCommand(
                channelId = channelId,
                appId = mAppId,
                name = mCommandName,
                requestBody = CallCommandRequestBody(
                    input = if (chatId != null) CallCommandRequestBody.Input(chatId, "userChat") else null,
                    params = input.mapValues { it.value.value },
                    trigger = trigger,
                    language = UserStore.get().user.get()?.language ?: "en"
                )
            )

            if (action is Action.Command) {
                // The next call goes to the app and command named in the reply, which may belong
                // to a different app than the first call.
                mAppId = action.attributes.appId
                mCommandName = action.attributes.name
            } else {
                break
            }
        }

        return when (action) {
            is Action.Wam -> CommandActionResult.Wam(action)
            is Action.Web -> CommandActionResult.Web(action)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Emits exactly one of a WAM result, a web result or an error for each call. An exception
     * thrown while emitting on success is not caught here.
     */
    suspend fun handleCommandAction(
        channelId: String,
        userId: String,
        chatId: String?,
        appId: String,
        commandName: String,
        trigger: Trigger,
        input: Map<String, ParamDefinition.TypedValue<*>>
    ) {
        // Cancellation is rethrown; any other error becomes a failure
        val result = try {
            Result.success(resolveCommandAction(channelId, userId, chatId, appId, commandName, trigger, input))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

        result
            .onSuccess {
                when (it) {
                    is CommandActionResult.Wam -> handleWamAction(channelId, userId, chatId, it.wamAction)
                    is CommandActionResult.Web -> handleWebAction(it.webAction)
                }
            }
            .onFailure {
                emitError(ActionHandlerErrorType.Exception(it))
            }
    }

    suspend fun handleWamAction(
        channelId: String,
        userId: String,
        chatId: String?,
        wamAction: Action.Wam
    ) {
        // Cancellation is rethrown; any other error becomes a failure
        val result = try {
            // Done inside the try block, so token refresh or creation failures are reported as an
            // Exception error, not thrown to the caller.
            val authToken = getOrCreateAuthToken(
                channelId = channelId,
                userId = userId,
                appId = wamAction.attributes.appId
            )

            // A new id on each call, placed both in the result and in the page's agentArgs so the
            // two can be matched; the Close event later carries it back.
            val wamId = UUID.randomUUID().toString()
            Result.success(
                ActionHandledResult.Success.Wam(
                    appId = wamAction.attributes.appId,
                    wamId = wamId,
                    wamDataRequestBody = WamDataRequestBody(
                        actionData = wamAction.attributes.wamArgs,
                        agentArgs = WamDataRequestBody.AgentArgs(
                            wamId = wamId,
                            language = SettingsStore.get().language.get().toString(),
                            appearance = appearanceProvider.getAppearance()
                        ),
                        primitive = WamDataRequestBody.Primitive(
                            wamPage = wamAction.attributes.name,
                            channelId = channelId,
                            appId = wamAction.attributes.appId,
                            accessToken = authToken.accessToken,
                            refreshToken = authToken.refreshToken,
                            chatId = chatId,
                            chatKind = "userChat"
                        )
                    )
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

        result.onSuccess {
            // Suspends until collectors receive the result, because the flow has no buffer.
            _actionHandledSharedFlow.emit(it)
        }.onFailure {
            emitError(ActionHandlerErrorType.Exception(it))
        }
    }

    suspend fun handleWamEvent(
        channelId: String,
        userId: String,
        chatId: String?,
        appId: String,
        wamEvent: WamEvent
    ) {
        // Close and Command both lead into handleCommandAction with trigger Wam and no input.
        // AuthTokenUpdated only writes to the store and emits nothing.
        when (wamEvent) {
            is WamEvent.Close -> {
                // The close is emitted before any follow-up command is resolved, so collectors see
                // Close before that command's result.
                _actionHandledSharedFlow.emit(ActionHandledResult.Close(wamEvent.wamId))
                // The lambda parameter shadows the outer wamEvent; appId and name here come from
                // the nested event, not from the function's appId argument.
                wamEvent.attributes.wamEvent?.let { wamEvent ->
                    handleCommandAction(
                        channelId = channelId,
                        userId = userId,
                        chatId = chatId,
                        appId = wamEvent.attributes.appId,
                        commandName = wamEvent.attributes.name,
                        trigger = Trigger.Wam,
                        input = emptyMap()
                    )
                }
            }
            is WamEvent.Command -> {
                handleCommandAction(
                    channelId = channelId,
                    userId = userId,
                    chatId = chatId,
                    appId = wamEvent.attributes.appId,
                    commandName = wamEvent.attributes.name,
                    trigger = Trigger.Wam,
                    input = emptyMap()
                )
            }
            is WamEvent.AuthTokenUpdated -> {
                // Keeps the tokens the WAM page reports for this channel, user and app, so later
                // getOrCreateAuthToken calls can reuse them instead of calling the network.
                val authToken = AuthTokenEntity(
                    channelId = channelId,
                    userId = userId,
                    appId = appId,
                    accessToken = wamEvent.attributes.accessToken,
                    accessTokenExpiresAt = wamEvent.attributes.expiresAt,
                    refreshToken = wamEvent.attributes.refreshToken,
                    refreshTokenExpiresAt = wamEvent.attributes.refreshTokenExpiresAt
                )

                AuthTokenStore.get().authTokens.upsert(authToken)
            }
        }
    }

    /**
     * Needs no token or network call; it only forwards the URL.
     */
    suspend fun handleWebAction(webAction: Action.Web) {
        _actionHandledSharedFlow.emit(ActionHandledResult.Success.Web(webAction.attributes.url))
    }

    /**
     * Unlike handleCommandAction, this reports every non-cancellation failure as Unknown and drops
     * the exception itself.
     */
    suspend fun triggerAppWidget(channelId: String, userId: String, appWidgetId: String) {
        // Cancellation is rethrown; any other error becomes a failure
        val result = try {
            Result.success(
                ApiService.appStoreApi.awaitTriggerAppWidget(
                    channelId = channelId,
                    appWidgetId = appWidgetId
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

        result.onSuccess { action ->
            when (action) {
                is Action.Wam -> {
                    // Widgets open outside a chat, so chatId is null in the WAM primitive.
                    handleWamAction(
                        channelId = channelId,
                        userId = userId,
                        chatId = null,
                        wamAction = action
                    )
                }
                is Action.Command,
                is Action.Web -> {
                    // A widget that answers with a command or a web action emits
                    // NotSupportedVersion and does not follow the command chain.
                    emitError(ActionHandlerErrorType.NotSupportedVersion)
                }
                is Action.Null -> {
                    // ignore
                }
            }
        }.onFailure {
            // Covers only the trigger call. Errors inside handleWamAction are emitted there as
            // Exception errors.
            emitError(ActionHandlerErrorType.Unknown)
        }
    }
}
