package expo.modules.applovin.applovin.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import expo.modules.applovin.core.ports.AppLifecycleSignal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [AppLifecycleSignal] backed by [ProcessLifecycleOwner]. Exposes a [StateFlow] with an initial
 * value of `false`; the observer callbacks update to `true` on `ON_START` (foreground) and
 * `false` on `ON_STOP` (background).
 */
class ProcessLifecycleSignal : AppLifecycleSignal {
    /**
     * Stays false until attach. addObserver replays events up to the current state, so attaching
     * while started sets true at once.
     */
    private val _isInForeground = MutableStateFlow(false)
    override val isInForeground: StateFlow<Boolean> = _isInForeground.asStateFlow()

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { _isInForeground.value = true }
        override fun onStop(owner: LifecycleOwner) { _isInForeground.value = false }
    }

    /** Registers the [observer] against the process-wide [ProcessLifecycleOwner]. */
    fun attach() {
        // LifecycleRegistry requires observers to be added on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    /** Removes the [observer]; safe to call even if [attach] was never called. */
    fun detach() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
