/*
 * Builds the shared Gson and Retrofit setup. Each request gets the stored session JWT in an
 * X-Session-Jwt header, and Action and WamEvent JSON is mapped to a subclass by its "type" field.
 * Retrofit is created on first use and then reused, so it keeps the base URL that was read at that
 * moment.
 */
package io.channel.plugin.android.network

import com.google.gson.*
import com.zoyi.channel.plugin.android.ChannelIO
import com.zoyi.channel.plugin.android.global.PrefSupervisor
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.model.request_body.*
import io.channel.plugin.android.model.web_view.WamEvent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*
import java.lang.reflect.Type

internal object ApiService {
    /**
     * This is a getter, so LoungeActivity's page URLs reread the plugin.api.url property on each
     * use.
     */
    val baseUrl: String get() = System.getProperty("plugin.api.url", "http://localhost:8080/")
    val gson = GsonBuilder().registerTypeAdapter(Action::class.java, TypeDeserializer).registerTypeAdapter(WamEvent::class.java, TypeDeserializer).create()

    val retrofit by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val jwt = PrefSupervisor.getJwt(ChannelIO.getAppContext()).orEmpty()
            chain.proceed(chain.request().newBuilder().header("X-Session-Jwt", jwt).build())
        }.build()
        Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create(gson)).build()
    }

    val appStoreApi by lazy { retrofit.create(AppStoreApi::class.java) }

    interface AppStoreApi {
        @POST("channels/{channelId}/apps/{appId}/auth-token")
        suspend fun createAuthToken(@Path("channelId") channelId: String, @Path("appId") appId: String, @Body body: CreateAuthTokenRequestBody): AuthToken

        @PUT("auth-token/refresh")
        suspend fun refreshAuthToken(@Body body: RefreshAuthTokenRequestBody): AuthToken

        @PUT("channels/{channelId}/apps/{appId}/commands/{name}")
        suspend fun awaitCallCommand(@Path("channelId") channelId: String, @Path("appId") appId: String, @Path("name") name: String, @Body requestBody: CallCommandRequestBody): Action

        @PUT("channels/{channelId}/app-widgets/{appWidgetId}/trigger")
        suspend fun awaitTriggerAppWidget(@Path("channelId") channelId: String, @Path("appWidgetId") appWidgetId: String): Action
    }

    // Picks the nested subclass that the JSON's "type" names, where a missing type is "null"
    private object TypeDeserializer : JsonDeserializer<Any> {
        /**
         * Example: {"type":"authTokenUpdated"} read as WamEvent finds AuthTokenUpdated; a missing
         * or null type finds Action.Null; an unmatched name gives null. The subclass is read
         * reflectively, because the adapter is registered only for the exact base types.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? {
            val type = json.asJsonObject["type"]?.takeUnless { it.isJsonNull }?.asString ?: "null"
            return (typeOfT as Class<*>).declaredClasses.find { it.simpleName.equals(type, ignoreCase = true) }?.let { context.deserialize(json, it) }
        }
    }
}
