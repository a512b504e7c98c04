/*
 * One chat row; badgeItem is null when nothing is unread.
 */
package io.channel.plugin.android.presentation.common.message.model

internal data class ChatMessageContentItem(val chatId: String, val updatedAt: Long, val badgeItem: Int?, val text: String?, val name: String?)
