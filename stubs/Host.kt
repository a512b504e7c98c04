// Stand-in for the host app: boots the SDK against the stub API server and opens its lounge under Robolectric.
import android.os.Looper
import android.view.*
import android.widget.TextView
import com.zoyi.channel.plugin.android.ChannelIO
import com.zoyi.channel.plugin.android.store.ChannelStore
import io.channel.plugin.android.R
import io.channel.plugin.android.feature.lounge.LoungeActivity
import io.channel.plugin.android.store.AuthTokenStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal object Host {
    val stub by lazy { StubServer().also { System.setProperty("plugin.api.url", it.url) } }
    private var lounge: ActivityController<LoungeActivity>? = null

    fun start(): LoungeActivity {
        lounge?.destroy()
        stub.load()
        AuthTokenStore.get().authTokens.clear()
        ChannelStore.get().channelState.set(null)
        ChannelIO.boot(RuntimeEnvironment.getApplication(), stub.seed.pluginKey, "m1")
        await { ChannelStore.get().channelState.get() != null }
        return Robolectric.buildActivity(LoungeActivity::class.java).create().also { lounge = it }.get()
            .also { await { it.requireViewById<ViewGroup>(R.id.lounge_media).childCount > 0 } }
    }

    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (!condition() && System.currentTimeMillis() < end)
        return condition()
    }
}

@RunWith(RobolectricTestRunner::class)
class LoungeStart {
    @Test
    fun start() {
        show(Host.start().requireViewById(android.R.id.content), "")
    }

    private fun show(view: View, indent: String) {
        if (view is TextView) println(indent + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it), "$indent  ") }
    }
}
