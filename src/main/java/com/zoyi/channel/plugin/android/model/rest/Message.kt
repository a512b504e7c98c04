/*
 * Chat message. personType and personId name its sender, and createdAt orders messages within a
 * chat.
 */
package com.zoyi.channel.plugin.android.model.rest

internal data class Message(val chatId: String, val personType: String?, val personId: String?, val plainText: String?, val createdAt: Long)
