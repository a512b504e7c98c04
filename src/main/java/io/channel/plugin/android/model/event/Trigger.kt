/*
 * Names what caused a command call; its only value is Wam.
 */
package io.channel.plugin.android.model.event

internal enum class Trigger { Wam }
