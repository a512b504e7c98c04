/*
 * Base presenter that holds Bindings keyed by action, or by the binding itself when bound without
 * an action. release stops them all and cancels presenterScope.
 */
package io.channel.plugin.android.base.presenter

import com.zoyi.channel.plugin.android.bind.*
import kotlinx.coroutines.*

internal abstract class BasePresenter {
    val presenterScope = MainScope()
    private val bindings = mutableMapOf<Any, Binding>()

    fun bind(binding: Binding, action: BindAction?) {
        // Binding under an action stops the previous binding for that action first.
        action?.let(::unbind)
        bindings[action ?: binding] = binding
    }

    fun unbind(action: BindAction) {
        bindings.remove(action)?.unbind()
    }

    fun isRunning(action: BindAction) = bindings[action]?.isRunning() == true

    fun release() {
        bindings.values.forEach(Binding::unbind)
        presenterScope.cancel()
    }
}
