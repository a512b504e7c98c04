/*
 * Drives the lounge home screen: it loads the current channel's home data and feeds chats,
 * sessions, messages, managers and bots into a ChatMessageItemsProducer. The producer calls back
 * into handleItems, which hands the view one main chat and up to four other chats. init must run
 * first, because it binds lounge fetch events, the default bot id, RxBus socket updates and the
 * ActionHandler result flow. The mainChatId field is shared state: init sets it, user socket
 * events update it, and handleItems reads it. WAM events and app widget triggers go to
 * ActionHandler, and their results come back through its shared flow.
 */
package io.channel.plugin.android.feature.lounge.screens.home

import com.zoyi.channel.plugin.android.bind.BindAction
import com.zoyi.channel.plugin.android.global.Api
import com.zoyi.channel.plugin.android.global.RxBus
import com.zoyi.channel.plugin.android.model.rest.Message
import com.zoyi.channel.plugin.android.selector.LoungeSelector
import com.zoyi.channel.plugin.android.store.BotStore
import com.zoyi.channel.plugin.android.store.ChannelStore
import com.zoyi.channel.plugin.android.store.UserStore
import com.zoyi.channel.plugin.android.store.binder.Binder1
import com.zoyi.channel.plugin.android.util.TimeUtils
import io.channel.plugin.android.base.presenter.BasePresenter
import io.channel.plugin.android.feature.chat.model.ActionHandledResult
import io.channel.plugin.android.feature.chat.usecase.ActionHandler
import io.channel.plugin.android.feature.lounge.screens.home.binder.AppMessengerBinder
import io.channel.plugin.android.model.api.Bot
import io.channel.plugin.android.model.api.Channel
import io.channel.plugin.android.model.api.Manager
import io.channel.plugin.android.model.response.ChatSessionBus
import io.channel.plugin.android.model.socket.UserChatSocketData
import io.channel.plugin.android.model.socket.UserSocketData
import io.channel.plugin.android.model.web_view.WamEvent
import io.channel.plugin.android.presentation.common.message.model.ChatMessageContentItem
import io.channel.plugin.android.presentation.common.message.producer.ChatMessageItemsProducer
import io.channel.plugin.android.util.AppearanceProvider
import io.channel.plugin.android.view.loadingbox.model.ErrorState
import io.channel.plugin.android.view.loadingbox.model.IdleState
import io.channel.plugin.android.view.loadingbox.model.LoadingState
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class HomeScreenPresenter(
    private val view: HomeScreenContract.View,
    private val canCall: Boolean,
    appearanceProvider: AppearanceProvider,
): BasePresenter(), HomeScreenContract.Presenter {
    /**
     * Set from the user store in init and replaced on each UserSocketData event. fetchLoungeData
     * reads the user's main chat id directly and does not write this field.
     */
    private var mainChatId: String? = null

    /**
     * The producer calls handleItems each time its item list changes, both after a home response
     * and after each socket update.
     */
    private val producer: ChatMessageItemsProducer = ChatMessageItemsProducer {
        handleItems(it)
    }

    /**
     * Built and bound during construction, so its bindings follow this presenter's lifetime. Its
     * contact list changes are passed straight to the view.
     */
    private val appMessengerBinder = AppMessengerBinder(
        canCall = canCall,
        onAppMessengersChange = {
            getView().onContactsChange(it)
        },
    ).also { it.bind(this) }
    private val actionHandler = ActionHandler(appearanceProvider)

    private fun handleItems(items: List<ChatMessageContentItem>) {
        // Only chats updated within the last 30 days are shown
        val filteredItems = items.filter {
            // Example: if now is day 40 in milliseconds, the cutoff is day 10. An item updated on
            // day 9 is dropped, and one updated exactly on day 10 is kept.
            it.updatedAt.toDuration(DurationUnit.MILLISECONDS) >=
                TimeUtils.getCurrentTime().toDuration(DurationUnit.MILLISECONDS) - 30.toDuration(DurationUnit.DAYS)
        }

        // The main chat is picked out even when it has no badge item.
        val mainChat = filteredItems.firstOrNull { it.chatId == mainChatId }
        // Only chats with a badge item count here, and the main chat is excluded. The first four
        // in the producer's order are kept.
        val chats = filteredItems.filter { it.badgeItem != null && it.chatId != mainChatId }.take(4)

        // Tells the binder whether a main chat exists, so its contact list can depend on it.
        appMessengerBinder.setHasMainChat(mainChat != null)
        view.onChatsChange(mainChat, chats)
    }

    override fun fetchConnect(appMessengerName: String) {
        Api.getMessengerConnect(appMessengerName)
            .call {
                // A response without a uri leaves the view untouched.
                it.uri?.let(view::onConnectFetch)
            }
            .bind(this)
    }

    override fun fetchLoungeData() {
        val channel = ChannelStore.get().channelState.get()
        val user = UserStore.get().user.get()
        val userMainChatId = user?.mainChatId

        // Cancels any media request still running from a previous load, so its result cannot
        // arrive after this reload starts.
        unbind(BindAction.GET_LOUNGE_MEDIA)
        // The producer is cleared before the new response, so items from the last load are not
        // mixed into the new list.
        producer.reset()
        view.scrollToTop()

        if (channel != null) {
            view.onHomeStateChange(LoadingState)

            // Called without a result callback, so nothing here uses its response.
            Api.getOperationsAndOperators(channel.id)
                .call()
                .bind(this)

            // Bound under FETCH_LOUNGE. The page comes from the view, and the main chat id comes
            // from the store rather than the field.
            Api.getHome(channel.id, view.getPage(), userMainChatId)
                .onError { view.onHomeStateChange(ErrorState(it)) }
                .call {
                    producer.handleResponse(
                        userChats = it.userChats,
                        sessions = it.sessions,
                        messages = it.messages,
                        managers = it.managers,
                        bots = it.bots,
                    )
                    // Every returned media type goes through fetchLoungeMediaData, which ignores
                    // any type other than "instagram".
                    it.loungeMediaTypes.forEach(::fetchLoungeMediaData)
                    view.onAppWidgetStateChange(it.appWidgetInstallations)
                    view.onHomeStateChange(IdleState(Unit))
                }
                .bind(this, BindAction.FETCH_LOUNGE)
        } else {
            // A missing channel is shown as an error state, and no request is sent.
            view.onHomeStateChange(ErrorState(NullPointerException()))
        }
    }

    override fun fetchLoungeMediaData(type: String) {
        val channel = ChannelStore.get().channelState.get()
        // When the channel is missing or the type is unsupported, the media state is not changed.
        if (channel != null && "instagram" == type) {
            view.onLoungeMediaStateChange(LoadingState)

            Api.getLoungeMedia(channel.id, listOf(type))
                .onError { view.onLoungeMediaStateChange(ErrorState(it)) }
                .call { view.onLoungeMediaStateChange(IdleState(it.loungeMedia)) }
                .bind(this, BindAction.GET_LOUNGE_MEDIA)
        }
    }

    fun getView(): HomeScreenContract.View {
        return view
    }

    override fun handleWamEvent(event: WamEvent, appId: String) {
        presenterScope.launch {
            // Without a channel or a user, the coroutine ends and the event is dropped.
            val channelId = ChannelStore.get().channelState.get()?.id ?: return@launch
            val userId = UserStore.get().user.get()?.id ?: return@launch

            actionHandler.handleWamEvent(
                channelId = channelId,
                userId = userId,
                chatId = null,
                appId = appId,
                wamEvent = event,
            )
        }
    }

    override fun init() {
        // Loading is shown right away. The actual fetch runs when LoungeSelector emits its fetch
        // event.
        view.onHomeStateChange(LoadingState)

        LoungeSelector
            .bindFetchEvent { fetchLoungeData() }
            .bind(this)

        Binder1(BotStore.get().defaultBotId)
            .bind { producer.handleDefaultBotId(it) }
            .bind(this, BindAction.BIND_BOT)

        val user = UserStore.get().user.get()

        mainChatId = user?.mainChatId

        RxBus
            .bind({
                when (it) {
                    is UserChatSocketData -> {
                        producer.handleUserChatSocketData(it.userChat, it.message, it.manager, it.bot)
                    }

                    is ChatSessionBus -> {
                        // For a removed session the producer gets null, which clears that chat's
                        // session.
                        if (it.removed) producer.handleSession(it.session.chatId, null) else producer.handleSession(it.session.chatId, it.session)
                    }

                    is Message -> producer.handleMessage(it)
                    is Manager -> producer.handleManager(it)
                    is Bot -> producer.handleBot(it)
                    is Channel -> producer.handleChannel(it)
                    is UserSocketData -> {
                        // The field is updated even when userChat is null. Items are only filtered
                        // again when the producer next calls handleItems.
                        mainChatId = it.user.mainChatId
                        if (it.userChat != null) {
                            producer.handleUserSocketData(it.userChat, it.session, it.message, it.manager, it.bot)
                        }
                    }

                    else -> {
                        // Nothing to handle for other RxBus events
                    }
                }
            }, this)

        actionHandler
            .actionHandledSharedFlow
            .onEach {
                // Collected in presenterScope, so results stop arriving once that scope ends.
                when (it) {
                    is ActionHandledResult.Close -> {
                        getView().onWamCloseHandled()
                    }

                    is ActionHandledResult.Fail.Error -> {
                        getView().onActionErrorHandled(it.type)
                    }

                    is ActionHandledResult.Success.Wam -> {
                        getView().onWamActionHandled(it)
                    }

                    is ActionHandledResult.Success.Web -> {
                        getView().onWebActionHandled(it.url)
                    }
                }
            }.launchIn(presenterScope)
    }

    override fun leaveChat(chatId: String) {
        Api.leaveUserChat(chatId)
            .callWithoutResult {
                producer.handleUserChatDelete(chatId)
            }
            .bind(this)
    }

    override fun readAll() {
        val action = BindAction.READ_CHATS

        // Guards against reentry: a second readAll while READ_CHATS is running returns without
        // showing the reading state again.
        if (isRunning(action)) {
            return
        }

        view.onReadingChange(true)

        Api.readAll()
            .onComplete {
                // Clears the reading flag set before the request.
                view.onReadingChange(false)
            }
            .call()
            .bind(this, action)
    }

    override fun triggerAppWidget(channelId: String, appWidgetId: String) {
        presenterScope.launch {
            // Without a user the trigger is dropped.
            val userId = UserStore.get().user.get()?.id ?: return@launch

            actionHandler.triggerAppWidget(channelId, userId, appWidgetId)
        }
    }
}
