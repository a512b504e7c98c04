/*
 * Exposes the plugin's REST calls as ApiCall builders that all run on one main-thread scope. A
 * caller sets optional onError and onComplete handlers, then call() launches the request and
 * returns a Binding whose unbind cancels it. The result, error and completion handlers all run on
 * that scope's main dispatcher. The Retrofit Service is built from ApiService.retrofit on first
 * use.
 */
package com.zoyi.channel.plugin.android.global

import com.zoyi.channel.plugin.android.bind.Binding
import io.channel.plugin.android.model.response.*
import io.channel.plugin.android.network.ApiService
import kotlinx.coroutines.*
import retrofit2.http.*

internal object Api {
    // Every call shares this scope and it is never cancelled here, so each request can only be
    // stopped through its own Binding.
    private val scope = MainScope()
    private val service by lazy { ApiService.retrofit.create(Service::class.java) }

    fun boot(pluginKey: String, memberId: String) = ApiCall { service.boot(pluginKey, memberId) }
    fun getMessengerConnect(name: String) = ApiCall { service.getMessengerConnect(name) }

    // The reply goes to RxBus, so the home sees the fresh channel and its operators
    fun getOperationsAndOperators(channelId: String) = ApiCall {
        // The sends run inside the request, so they happen only on success and before the caller's
        // onResult.
        service.getOperationsAndOperators(channelId).also { reply ->
            RxBus.send(reply.channel)
            reply.managers.forEach(RxBus::send)
        }
    }

    fun getHome(channelId: String, page: String?, mainChatId: String?) = ApiCall { service.getHome(channelId, page, mainChatId) }
    fun getLoungeMedia(channelId: String, types: List<String>) = ApiCall { service.getLoungeMedia(channelId, types) }
    fun leaveUserChat(chatId: String) = ApiCall { service.leaveUserChat(chatId) }
    fun readAll() = ApiCall { service.readAll() }

    // Handlers must be set before call(), because call() returns a Binding rather than the
    // builder. Handlers left unset do nothing.
    class ApiCall<T>(private val request: suspend () -> T) {
        private var onError: (Throwable) -> Unit = {}
        private var onComplete: () -> Unit = {}
        fun onError(onError: (Throwable) -> Unit) = apply { this.onError = onError }
        fun onComplete(onComplete: () -> Unit) = apply { this.onComplete = onComplete }
        fun callWithoutResult(onResult: () -> Unit) = call { onResult() }

        fun call(onResult: (T) -> Unit = {}): Binding {
            val job = scope.launch {
                // runCatching also catches CancellationException, so it is rethrown to keep unbind
                // working as a cancel. In that case neither onError nor onComplete runs.
                runCatching { request() }.onSuccess(onResult).onFailure { if (it is CancellationException) throw it else onError(it) }
                // Runs after the result or error handler, for any outcome except cancellation.
                onComplete()
            }
            return object : Binding {
                override fun unbind() = job.cancel()
                override fun isRunning() = job.isActive
            }
        }
    }

    private interface Service {
        @POST("plugins/{pluginKey}/members/{memberId}/boot")
        suspend fun boot(@Path("pluginKey") pluginKey: String, @Path("memberId") memberId: String): BootResponse

        @GET("messengers/{name}/connect")
        suspend fun getMessengerConnect(@Path("name") name: String): ConnectResponse

        @GET("channels/{channelId}/operators")
        suspend fun getOperationsAndOperators(@Path("channelId") channelId: String): OperatorsResponse

        @GET("channels/{channelId}/home")
        suspend fun getHome(@Path("channelId") channelId: String, @Query("page") page: String?, @Query("mainChatId") mainChatId: String?): HomeResponse

        @GET("channels/{channelId}/lounge-media")
        suspend fun getLoungeMedia(@Path("channelId") channelId: String, @Query("types") types: List<String>): LoungeMediaResponse

        @DELETE("user-chats/{chatId}")
        suspend fun leaveUserChat(@Path("chatId") chatId: String)

        @PUT("read-all")
        suspend fun readAll()
    }
}
