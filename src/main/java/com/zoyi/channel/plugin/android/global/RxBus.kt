/*
 * Sends any event to every bound observer synchronously through one State. Observers receive every
 * event type and must filter by type themselves.
 */
package com.zoyi.channel.plugin.android.global

import com.zoyi.channel.plugin.android.store.State
import io.channel.plugin.android.base.presenter.BasePresenter

internal object RxBus {
    private val event = State<Any>(Unit)
    fun send(event: Any) = this.event.set(event)
    fun bind(callback: (Any) -> Unit, presenter: BasePresenter) = event.observe(callback).bind(presenter)
}
