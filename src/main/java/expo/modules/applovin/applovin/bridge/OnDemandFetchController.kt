package expo.modules.applovin.applovin.bridge

import android.util.Log
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.PoolId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Контроллер event-driven загрузки нативок по требованию.
 *
 * Владеет одним слотом: state machine (`attempts`, `job`) и логика
 * cancel — локальные для view-экземпляра, который её инстанцировал.
 */
internal class OnDemandFetchController(
    private val graph: AppLovinGraph,
    private val isStillVisible: () -> Boolean,
    private val hasActiveHandle: () -> Boolean,
    private val onHandleReady: (handle: NativeAdHandle, pool: PoolId) -> Unit,
    private val placementProvider: () -> String? = { null },
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
) {
    // Written both by the caller and inside the launched coroutine on Main, hence @Volatile.
    @Volatile private var attempts: Int = 0
    @Volatile private var job: Job? = null

    /** Возвращает true, если выполняется fetch. */
    val isActive: Boolean get() = job != null

    /**
     * Запустить fetch для [pool]. Подписываемся на `bus.eventsLive`,
     * тригерим `graph.fetchOnDemand(pool)` и ждём первое событие
     * `PoolFetched(pool, FULL_FILL/PARTIAL_FILL)`. После успеха на Main
     * забираем handle и зовём [onHandleReady].
     *
     * Повторный вызов отменяет предыдущий fetch и запускает новый.
     * Лимит в [maxAttempts] попыток сбрасывается после успешного bind'а или cancel.
     */
    fun start(pool: PoolId) {
        // With the default of 3, a fourth start before any successful bind or cancel is refused.
        if (attempts >= maxAttempts) {
            Log.w(TAG, "start: исчерпан лимит попыток ($maxAttempts) для pool=$pool")
            return
        }
        attempts += 1
        Log.d(TAG, "start: попытка #$attempts для pool=$pool")

        // Only one collector per controller: a new start supersedes the previous one.
        job?.cancel()
        job = graph.scope.launch {
            try {
                // The fetch is triggered only after subscribing, so a PoolFetched emitted right
                // away cannot be missed.
                graph.bus.eventsLive
                    .onSubscription { graph.fetchOnDemand(pool) }
                    .filter {
                        // Events for other pools, and outcomes other than full or partial fill,
                        // are skipped and waiting continues.
                        it is AdEvent.PoolFetched &&
                            it.pool == pool &&
                            (it.outcome == FetchOutcome.FULL_FILL ||
                                it.outcome == FetchOutcome.PARTIAL_FILL)
                    }
                    .first()
                Log.d(TAG, "start: получили PoolFetched(success) для pool=$pool, переключаемся на Main")
                // Visibility checks, takeNative and onHandleReady all run on Main.
                withContext(Dispatchers.Main.immediate) {
                    if (!isStillVisible()) {
                        Log.d(TAG, "start: view уже не в viewport, bind пропущен")
                        job = null
                        return@withContext
                    }
                    if (hasActiveHandle()) {
                        Log.d(TAG, "start: handle уже взят, bind пропущен")
                        job = null
                        return@withContext
                    }
                    val handle = graph.takeNative(pool, placementProvider())
                    if (handle == null) {
                        Log.d(TAG, "start: takeNative null, повторяем fetch")
                        // Ещё раз через тот же путь
                        job = null
                        // job is cleared first so this start does not cancel the running
                        // coroutine; the retry counts against maxAttempts.
                        start(pool)
                    } else {
                        Log.i(TAG, "start: handle получен (попытка #$attempts)")
                        attempts = 0
                        job = null
                        onHandleReady(handle, pool)
                    }
                }
            } catch (_: CancellationException) {
                Log.d(TAG, "start: отменена для pool=$pool")
            }
        }
    }

    /** Cancel текущий fetch + сброс счётчика. */
    fun cancel(reason: String) {
        val activeJob = job
        attempts = 0
        if (activeJob == null) return
        Log.d(TAG, "cancel ($reason)")
        activeJob.cancel()
        job = null
    }

    private companion object {
        const val DEFAULT_MAX_ATTEMPTS = 3
        const val TAG = "ExpoAdmob.OnDemand"
    }
}
