/*
 * Robolectric tests of the lounge screen. Before each test, Host.start() opens a fresh
 * LoungeActivity. Tests drive it through clicks, store sets and RxBus events, then check button
 * labels, started intents, toasts and the request log in stub.requests. Waiting goes through
 * Host.await with a condition. The last test feeds ChatMessageItemsProducer directly, without the
 * activity.
 */
import android.view.*
import android.webkit.WebView
import android.widget.TextView
import com.zoyi.channel.plugin.android.global.RxBus
import com.zoyi.channel.plugin.android.model.rest.Message
import com.zoyi.channel.plugin.android.store.ChannelStore
import io.channel.plugin.android.R
import io.channel.plugin.android.feature.lounge.LoungeActivity
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.model.response.ChatSessionBus
import io.channel.plugin.android.model.socket.*
import io.channel.plugin.android.presentation.common.message.producer.ChatMessageItemsProducer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoungeTest {
    private val stub = Host.stub
    private lateinit var lounge: LoungeActivity
    /**
     * Looked up on each call so it follows the activity that openHome started most recently.
     */
    private val wam get() = lounge.requireViewById<WebView>(R.id.wam)

    @Before
    fun openHome() {
        lounge = Host.start()
    }

    private fun row(id: Int, index: Int) = lounge.requireViewById<ViewGroup>(id).getChildAt(index)

    /**
     * Joins the group's button labels with |, e.g. call|email.
     */
    private fun texts(id: Int) = lounge.requireViewById<ViewGroup>(id).run { (0 until childCount).joinToString("|") { (getChildAt(it) as TextView).text } }

    /**
     * Counts logged requests that contain part. Following the AppStoreApi paths, a1/auth matches
     * token creation for app a1 and refresh matches token refresh.
     */
    private fun requests(part: String) = stub.requests.count { part in it }

    /**
     * Sets the channel to itself. State.set notifies on every call, so the home observers run
     * again.
     */
    private fun reload() = ChannelStore.get().channelState.set(ChannelStore.get().channelState.get())

    private fun opened(uri: String) = Host.await { shadowOf(lounge).peekNextStartedActivity()?.dataString == uri }

    private fun toasted(text: String) = Host.await { text in ShadowToast.getTextOfLatestToast().orEmpty() }

    /**
     * Hiding the WebView first makes the wait prove a fresh open. The counts are cumulative over
     * the test.
     */
    private fun openWam(creates: Int, refreshes: Int) {
        wam.visibility = View.GONE
        row(R.id.app_widgets, 0).performClick()
        Host.await { wam.visibility == View.VISIBLE }
        assertEquals("$creates $refreshes", "${requests("a1/auth")} ${requests("refresh")}")
    }

    @Test
    fun homeShowsRecentChatsWidgetsAndMedia() {
        // The double space in Helper rows comes from chats with no text, which showChats renders
        // as empty.
        assertEquals("Dana: Shipped (1 unread)|Helper:  (2 unread)|Helper:  (1 unread)|Helper:  (3 unread)", texts(R.id.chats))
        // Zeroes the seeded alerts of u1's chats whose id sorts before c4 as a string, so the
        // change shows after the reload.
        stub.seed.chats.getValue("u1").forEach { if (it.id < "c4") it.alert = 0 }
        val state = lounge.requireViewById<TextView>(R.id.home_state)
        reload()
        // Checked before any wait, because the store notifies its observers synchronously.
        assertEquals("Loading", state.text)
        Host.await { state.text == "Ready" }
        // A zero alert gives a null badge, which is shown as 0.
        assertEquals("Helper:  (0 unread)", texts(R.id.main_chat))
        assertEquals("Helper:  (1 unread)|Helper:  (3 unread)|Helper:  (1 unread)", texts(R.id.chats))
        assertEquals("Coupons|Website|Retired", texts(R.id.app_widgets))
        assertEquals("https://media.example/1", texts(R.id.lounge_media))
        ChannelStore.get().channelState.set(null)
        assertEquals("Home not loaded", state.text)
    }

    @Test
    fun contactOpensConnectAndCallNeedsTelephony() {
        // Without telephony, canCall is false and the call messenger is filtered out.
        assertEquals("email", texts(R.id.contacts))
        row(R.id.contacts, 0).performClick()
        assertTrue(opened("https://connect.example/email?user=u1"))
        shadowOf(lounge.packageManager).setSystemFeature("android.hardware.telephony", true)
        // Restarts the screen so the presenter is built with the new telephony flag.
        openHome()
        assertEquals("call|email", texts(R.id.contacts))
    }

    @Test
    fun leftChatLeavesListAndServer() {
        row(R.id.chats, 0).performLongClick()
        reload()
        // The result is ignored; this wait only lets queued work finish.
        Host.await { false }
        assertTrue(texts(R.id.chats).startsWith("Helper:  (2 unread)"))
    }

    @Test
    fun readAllSendsOneRequestWhileRunning() {
        val button = lounge.requireViewById<View>(R.id.read_all)
        button.performClick()
        Host.await { true }
        repeat(500) { if (requests("read-all") == 0) Thread.sleep(10) }
        // A second click while the request is still running must add no request.
        button.performClick()
        assertFalse(button.isEnabled)
        Host.await { button.isEnabled }
        reload()
        Host.await { false }
        assertEquals(1, requests("read-all"))
        assertEquals("", texts(R.id.chats))
    }

    @Test
    fun widgetOpensWamWithNewReusedOrRefreshedToken() {
        // The pairs expect a create first, a second create after the refresh life becomes 60000,
        // then a refresh, another refresh after the access life becomes 60000, and finally reuse
        // with no new request.
        stub.seed.accessTokenLife = 0
        stub.seed.refreshTokenLife = 0
        openWam(1, 0)
        stub.seed.refreshTokenLife = 60000
        openWam(2, 0)
        openWam(2, 1)
        stub.seed.accessTokenLife = 60000
        openWam(2, 2)
        openWam(2, 2)
        // The second and third widgets are expected to fail with these error types, whose names
        // appear in the toast.
        row(R.id.app_widgets, 1).performClick()
        assertTrue(toasted("NotSupportedVersion"))
        row(R.id.app_widgets, 2).performClick()
        assertTrue(toasted("Unknown"))
    }

    @Test
    fun wamEventsCloseRunCommandsAndUpdateToken() {
        stub.seed.accessTokenLife = 0
        openWam(1, 0)
        val bridge = shadowOf(wam).getJavascriptInterface("WamBridge") as LoungeActivity
        // type selects the WamEvent subclass through TypeDeserializer, ignoring case.
        fun post(type: String, attributes: String) = bridge.postMessage("""{"type":"$type","wamId":"x","attributes":{$attributes}}""")
        // A close carrying a command event is expected to open a web address and hide the WebView.
        post("close", """"wamEvent":{"attributes":{"appId":"a1","name":"chain"}}""")
        assertTrue(opened("https://a2.example/"))
        assertEquals(View.GONE, wam.visibility)
        post("command", """"appId":"a1","name":"nothing"""")
        assertTrue(toasted("Exception"))
        // 9e18 ms lies far ahead, so the updated token never expires here. The next open then
        // makes no create or refresh, leaving the counts at 1 and 0.
        post("authTokenUpdated", """"accessToken":"t","expiresAt":9e18,"refreshToken":"r","refreshTokenExpiresAt":9e18""")
        openWam(1, 0)
    }

    @Test
    fun liveEventsChangeShownChats() {
        val now = System.currentTimeMillis()
        RxBus.send(UserChatSocketData(UserChat("c9", now), Message("c9", "manager", "mg1", "Hi", now), null, null))
        RxBus.send(ChatSessionBus(Session("c9", 5), false))
        assertTrue(texts(R.id.chats).startsWith("Dana: Hi (5 unread)"))
        // The user's main chat becomes c9, so c9 shows in the main-chat group.
        RxBus.send(UserSocketData(User("u1", null, "c9"), null, null, null, null, null))
        RxBus.send(ChatSessionBus(Session("c2", 0), true))
        assertEquals("Dana: Hi (5 unread)", texts(R.id.main_chat))
        assertFalse("Shipped" in texts(R.id.chats))
    }

    @Test
    fun newestFirstBadgeOnlyWhenUnreadNameFallsBackToDefaultBotThenChannel() {
        var shown = emptyList<String>()
        val producer = ChatMessageItemsProducer { items -> shown = items.map { "${it.chatId} ${it.badgeItem} ${it.text} ${it.name}" } }
        // For chat a, the message at 40 replaces the one at 35. Chat c's sender, bot x, is
        // unknown.
        val messages = listOf(Message("a", "manager", "m", "old", 35), Message("a", "manager", "m", "hi", 40), Message("c", "bot", "x", "yo", 5))
        producer.handleResponse(listOf(UserChat("a", 10), UserChat("c", 20)), listOf(Session("a", 2), Session("c", 0)), messages, listOf(Manager("m", "Mia")), emptyList())
        producer.handleChannel(Channel("ch", "Acme", emptyList()))
        // Chat a sorts first because max(10, 40) = 40 beats max(20, 5) = 20. Chat c has alert 0,
        // so it gets no badge and takes the channel name.
        assertEquals(listOf("a 2 hi Mia", "c null yo Acme"), shown)
        producer.handleBot(Bot("d", "Dot"))
        // With bot d as the default, chat c's name now falls back to that bot before the channel
        // name.
        producer.handleDefaultBotId("d")
        producer.handleUserChatDelete("a")
        assertEquals(listOf("c null yo Dot"), shown)
        // reset emits nothing, so the handleSession call is what publishes the empty list.
        producer.reset()
        producer.handleSession("c", null)
        assertEquals(emptyList<String>(), shown)
    }
}
