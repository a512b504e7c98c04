// Stand-in for the API server, serving seed.json: times are ms before loading; apps map commands and widget ids to actions.
import com.google.gson.*
import com.sun.net.httpserver.HttpServer
import com.zoyi.channel.plugin.android.model.rest.Message
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.model.response.*
import io.channel.plugin.android.network.ApiService.gson
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

internal class Seed(
    val pluginKey: String,
    val channel: Channel,
    val loungeMedia: List<Map<String, String>>,
    val users: Map<String, User>,
    val defaultBotId: String?,
    val chats: Map<String, MutableList<SeedChat>>,
    val messages: List<Message>,
    val managers: List<Manager>,
    val bots: List<Bot>,
    val appWidgets: List<AppWidgetInstallation>,
    val apps: Map<String, Map<String, JsonElement>>,
    var accessTokenLife: Long,
    var refreshTokenLife: Long
)

internal class SeedChat(val id: String, val updatedAt: Long, var alert: Int)

internal class StubServer {
    lateinit var seed: Seed
    val requests = mutableListOf<String>()
    private var loadedAt = 0L
    private val users = mutableMapOf<String, User>()
    private val authTokens = mutableMapOf<String, AuthToken>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun load() {
        seed = gson.fromJson(File("stubs/seed.json").readText(), Seed::class.java)
        loadedAt = System.currentTimeMillis()
        requests.clear()
        users.clear()
        authTokens.clear()
    }

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += "$uri"
            val body = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            val user = users[exchange.requestHeaders.getFirst("X-Session-Jwt")]
            val (status, reply) = try {
                200 to reply(uri.path.trim('/').split('/'), uri.query, body, user)
            } catch (e: NoSuchElementException) {
                404 to null
            }
            val bytes = gson.toJson(reply).toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun refuse(): Nothing = throw NoSuchElementException()

    private fun reply(path: List<String>, query: String?, body: JsonObject?, user: User?): Any? {
        val me by lazy { user ?: refuse() }
        val chats by lazy { seed.chats.getValue(me.id!!) }
        return when (path.mapIndexed { i, part -> if (i % 2 == 1) "*" else part }.joinToString("/")) {
            "plugins/*/members/*/boot" -> {
                val booted = seed.users[path[3]]?.takeIf { path[1] == seed.pluginKey } ?: refuse()
                val jwt = UUID.randomUUID().toString()
                users[jwt] = booted
                BootResponse(seed.channel, booted, seed.defaultBotId, jwt)
            }
            "messengers/*/connect" -> ConnectResponse("https://connect.example/${path[1]}?user=${me.id}")
            "channels/*/operators" -> OperatorsResponse(seed.channel, seed.managers)
            "channels/*/home" -> HomeResponse(
                chats.map { UserChat(it.id, loadedAt - it.updatedAt) },
                chats.map { Session(it.id, it.alert) },
                seed.messages.filter { m -> chats.any { it.id == m.chatId } }.map { it.copy(createdAt = loadedAt - it.createdAt) },
                seed.managers,
                seed.bots,
                seed.loungeMedia.map { it.getValue("type") }.distinct(),
                seed.appWidgets
            )
            "channels/*/lounge-media" -> LoungeMediaResponse(seed.loungeMedia.filter { "types=${it["type"]}" == query })
            "user-chats/*" -> chats.remove(chats.first { it.id == path[1] })
            "read-all" -> chats.forEach { it.alert = 0 }
            "channels/*/apps/*/auth-token" -> issue(users.getValue(body!!["jwt"].asString).id!!)
            "auth-token/*" -> authTokens.remove(body!!["refreshToken"].asString)
                ?.takeIf { it.refreshTokenExpiresAt > System.currentTimeMillis() }
                ?.let { issue(it.userId) } ?: refuse()
            "channels/*/apps/*/commands/*" -> seed.apps[path[3]]?.get(path[5]) ?: refuse()
            "channels/*/app-widgets/*/trigger" -> seed.apps.values.firstNotNullOfOrNull { it[path[3]] } ?: refuse()
            else -> refuse()
        }
    }

    private fun issue(userId: String): AuthToken {
        val now = System.currentTimeMillis()
        val token = UUID.randomUUID().toString()
        return AuthToken(seed.channel.id, userId, "a-$token", now + seed.accessTokenLife, "r-$token", now + seed.refreshTokenLife)
            .also { authTokens[it.refreshToken] = it }
    }
}
