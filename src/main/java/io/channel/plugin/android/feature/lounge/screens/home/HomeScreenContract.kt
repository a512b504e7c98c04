/*
 * Declares the two roles of the lounge home. The presenter reports load states, list changes,
 * opened links and action results to the View. The View forwards user actions and page events to
 * the Presenter.
 */
package io.channel.plugin.android.feature.lounge.screens.home

import io.channel.plugin.android.feature.chat.model.*
import io.channel.plugin.android.model.api.*
import io.channel.plugin.android.model.web_view.WamEvent
import io.channel.plugin.android.presentation.common.message.model.ChatMessageContentItem
import io.channel.plugin.android.view.loadingbox.model.LoadingBoxState

internal interface HomeScreenContract {
    interface View {
        /**
         * May be null when no page was given.
         */
        fun getPage(): String?
        fun scrollToTop()
        fun onHomeStateChange(state: LoadingBoxState<Unit>)
        fun onLoungeMediaStateChange(state: LoadingBoxState<List<Map<String, String>>>)
        fun onContactsChange(appMessengers: List<AppMessenger>)
        /**
         * The main chat is passed separately from the other chats and may be null.
         */
        fun onChatsChange(mainChat: ChatMessageContentItem?, chats: List<ChatMessageContentItem>)
        fun onAppWidgetStateChange(appWidgetInstallations: List<AppWidgetInstallation>)
        fun onConnectFetch(uri: String)
        fun onReadingChange(reading: Boolean)
        fun onWamActionHandled(result: ActionHandledResult.Success.Wam)
        fun onWebActionHandled(url: String)
        fun onWamCloseHandled()
        fun onActionErrorHandled(type: ActionHandlerErrorType)
    }

    interface Presenter {
        fun init()
        fun fetchLoungeData()
        fun fetchLoungeMediaData(type: String)
        fun fetchConnect(appMessengerName: String)
        fun leaveChat(chatId: String)
        fun readAll()
        fun triggerAppWidget(channelId: String, appWidgetId: String)
        /**
         * appId is the app whose page sent the event.
         */
        fun handleWamEvent(event: WamEvent, appId: String)
    }
}
