package expo.modules.applovin.applovin.bridge

import android.app.Activity
import android.util.Log
import expo.modules.applovin.AppLovinGraph

/** Initializes the graph on OnCreate; a failure is logged, not thrown. */
internal class AutoInitOnCreate(
    private val graph: AppLovinGraph,
    private val activity: Activity,
) {
    suspend operator fun invoke() {
        // runCatching also catches CancellationException, so a cancelled init is logged instead of
        // propagated.
        runCatching { graph.initialize(activity) }
            .onFailure { Log.w("ExpoApplovin", "auto_init.OnCreate failed", it) }
    }
}
