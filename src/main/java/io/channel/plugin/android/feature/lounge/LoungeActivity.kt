/*
 * Shows the lounge home as lists of buttons and forwards user input to HomeScreenPresenter, which
 * reports back through the View callbacks. onCreate sets up the WebView bridge and the read-all
 * button, then creates the presenter and calls init(). onDestroy releases the presenter. Each list
 * callback rebuilds its group from scratch. Opening a wam action posts its request body to the
 * WebView and records the app id, which is then passed with every event the page posts back.
 */
package io.channel.plugin.android.feature.lounge

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.*
import android.webkit.*
import android.widget.*
import com.zoyi.channel.plugin.android.store.ChannelStore
import io.channel.plugin.android.R
import io.channel.plugin.android.feature.chat.model.*
import io.channel.plugin.android.feature.lounge.screens.home.*
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.model.web_view.WamEvent
import io.channel.plugin.android.network.ApiService
import io.channel.plugin.android.presentation.common.message.model.ChatMessageContentItem
import io.channel.plugin.android.util.AppearanceProvider
import io.channel.plugin.android.view.loadingbox.model.*

internal class LoungeActivity : Activity(), HomeScreenContract.View {
    private lateinit var presenter: HomeScreenPresenter
    private val wam get() = requireViewById<WebView>(R.id.wam)
    // postMessage drops events while this is null, which is the case until a wam action has
    // opened.
    private var wamAppId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lounge)
        wam.settings.javaScriptEnabled = true
        // Exposes postMessage to the page's script under the name WamBridge.
        wam.addJavascriptInterface(this, "WamBridge")
        requireViewById<View>(R.id.read_all).setOnClickListener { presenter.readAll() }
        presenter = HomeScreenPresenter(this, packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY), AppearanceProvider(this))
        presenter.init()
    }

    override fun onDestroy() {
        presenter.release()
        super.onDestroy()
    }

    override fun getPage(): String? = intent.getStringExtra("page")
    override fun scrollToTop() = Unit

    override fun onHomeStateChange(state: LoadingBoxState<Unit>) = requireViewById<TextView>(R.id.home_state).setText(
        when (state) {
            is LoadingState -> R.string.loading
            is IdleState -> R.string.idle
            is ErrorState -> R.string.error
        }
    )

    override fun onLoungeMediaStateChange(state: LoadingBoxState<List<Map<String, String>>>) {
        // Loading and error states keep the previous buttons. Each loaded item is labelled with
        // its "url" entry.
        if (state is IdleState) showButtons(R.id.lounge_media, state.value, { it["url"] }) {}
    }

    // The connect link comes back through onConnectFetch, which opens it.
    override fun onContactsChange(appMessengers: List<AppMessenger>) =
        showButtons(R.id.contacts, appMessengers, { it.name }) { setOnClickListener { _ -> presenter.fetchConnect(it.name) } }

    override fun onChatsChange(mainChat: ChatMessageContentItem?, chats: List<ChatMessageContentItem>) {
        showChats(R.id.main_chat, listOfNotNull(mainChat))
        showChats(R.id.chats, chats)
    }

    private fun showChats(groupId: Int, chats: List<ChatMessageContentItem>) =
        showButtons(groupId, chats, { getString(R.string.chat_row, it.name, it.text.orEmpty(), it.badgeItem ?: 0) }) {
            // Returning true consumes the long press.
            setOnLongClickListener { _ -> presenter.leaveChat(it.chatId).let { true } }
        }

    override fun onAppWidgetStateChange(appWidgetInstallations: List<AppWidgetInstallation>) =
        showButtons(R.id.app_widgets, appWidgetInstallations, { it.name }) { widget ->
            setOnClickListener { ChannelStore.get().channelState.get()?.let { presenter.triggerAppWidget(it.id, widget.appWidgetId) } }
        }

    override fun onConnectFetch(uri: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    override fun onWebActionHandled(url: String) = onConnectFetch(url)

    override fun onReadingChange(reading: Boolean) {
        requireViewById<View>(R.id.read_all).isEnabled = !reading
    }

    override fun onWamActionHandled(result: ActionHandledResult.Success.Wam) {
        wamAppId = result.appId
        wam.visibility = View.VISIBLE
        // Example: app a1 and page p give the base URL followed by wam/a1/p.
        val url = "${ApiService.baseUrl}wam/${result.appId}/${result.wamDataRequestBody.primitive.wamPage}"
        wam.postUrl(url, ApiService.gson.toJson(result.wamDataRequestBody).toByteArray())
    }

    override fun onWamCloseHandled() {
        wam.visibility = View.GONE
    }

    override fun onActionErrorHandled(type: ActionHandlerErrorType) =
        Toast.makeText(this, getString(R.string.action_error, type), Toast.LENGTH_SHORT).show()

    // listen runs with the new button as its receiver so it can attach handlers.
    private fun <T> showButtons(groupId: Int, items: List<T>, label: (T) -> String?, listen: Button.(T) -> Unit) {
        val group = requireViewById<ViewGroup>(groupId)
        group.removeAllViews()
        items.forEach { group.addView(Button(this).apply { text = label(it); listen(it) }) }
    }

    @JavascriptInterface
    fun postMessage(json: String) = runOnUiThread {
        // fromJson yields null for JSON null, and TypeDeserializer yields null for an unknown
        // type; such events are dropped.
        val event = ApiService.gson.fromJson(json, WamEvent::class.java)
        wamAppId?.let { if (event != null) presenter.handleWamEvent(event, it) }
    }
}
