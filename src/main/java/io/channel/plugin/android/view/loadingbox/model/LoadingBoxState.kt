/*
 * Loading, a loaded value, or an error. The states without a value use Nothing, so they fit any
 * element type.
 */
package io.channel.plugin.android.view.loadingbox.model

internal sealed interface LoadingBoxState<out T>

internal data object LoadingState : LoadingBoxState<Nothing>

internal data class IdleState<T>(val value: T) : LoadingBoxState<T>

internal data class ErrorState(val throwable: Throwable) : LoadingBoxState<Nothing>
