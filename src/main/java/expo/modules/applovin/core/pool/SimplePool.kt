/*
 * Keeps a first-in, first-out queue of preloaded ad handles for one pool. It tops the queue up
 * toward a target count through a SingleLoader, and take hands out the oldest unexpired handle.
 * The queue, the target and the in-flight count all change only under one Mutex. Callers reserve
 * in-flight slots under that lock before launchLoads starts the coroutines, and each load gives
 * its slot back in a finally block. Loads wait on canLoad, which combines the Active/Dead state
 * with the online and foreground flags. After each success or delayed retry a load calls
 * triggerLoadIfNeeded again, so filling runs as a chain, while repeated failures grow a shared
 * backoff and can move the pool to Dead.
 */
package expo.modules.applovin.core.pool

import android.os.SystemClock
import android.util.Log
import expo.modules.applovin.core.SIMPLE_POOL_BASE_DELAY_MS
import expo.modules.applovin.core.SIMPLE_POOL_JITTER_RATIO
import expo.modules.applovin.core.SIMPLE_POOL_MAX_DELAY_MS
import expo.modules.applovin.core.SIMPLE_POOL_MAX_RETRIES
import expo.modules.applovin.core.SIMPLE_POOL_MULTIPLIER
import expo.modules.applovin.core.SIMPLE_POOL_TTL_MS
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * [AdPool] без pluggable вытеснения.
 *
 * Слушает `canLoad` flow — приостанавливается при background / offline.
 * Backoff: задержка удваивается при каждой ошибке (старт 10s, cap 5min) с ±20% jitter,
 * сбрасывается при FULL_FILL.
 */
class SimplePool<H : AdHandle>(
    val poolId: PoolId,
    preloadCount: Int,
    private val singleLoader: SingleLoader<H>,
    private val scope: CoroutineScope,
    private val bus: EventBus,
    private val clock: Clock,
) : AdPool<H> {
    private val TAG = "ExpoAdmob.SimplePool"

    /**
     * Stores the absolute expiry in epoch milliseconds from the injected clock, and an entry
     * counts as expired only once now is strictly greater than expiresAt.
     */
    private data class Entry<H>(val handle: H, val expiresAt: Long)

    // ─── Внутреннее состояние ─────────────────────────────────────────────────
    private enum class Kind { Active, Dead }

    /**
     * Starts as Active, and nothing in this class sets it back to Active once destroy or
     * handleLoadFailure has moved it to Dead.
     */
    private val kind = MutableStateFlow(Kind.Active)

    private val online = MutableStateFlow(true)
    private val foreground = MutableStateFlow(true)

    /** Объединённый флаг: всё ок для старта запроса. */
    private val canLoad: StateFlow<Boolean> =
        combine(kind, online, foreground) { k, o, f ->
            k == Kind.Active && o && f
        }.stateIn(scope, SharingStarted.Eagerly, true)

    /**
     * Shared by every concurrent load, so updates go through compareAndSet loops instead of the
     * mutex, and a non-zero errorCount also limits how many loads triggerLoadIfNeeded starts.
     */
    private val backoff = MutableStateFlow(BackoffState())

    private var target: Int = preloadCount
    /**
     * Counts loads that are reserved or running, including loads still suspended on canLoad; it is
     * raised only under the mutex before launchLoads and lowered in launchLoads' finally block.
     */
    private var inFlight: Int = 0
    private val mutex = Mutex()
    /**
     * The head is always the oldest load, so take hands out ads in load order.
     */
    private val queue = ArrayDeque<Entry<H>>()
    private val retryScheduled = AtomicBoolean(false)

    /** `true`, когда очередь непуста. */
    private val _isReady = MutableStateFlow(false)
    /**
     * Set under the mutex at every queue change, so it mirrors queue.isNotEmpty(); ensurePreloaded
     * waits on it.
     */
    override val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    init {
        // A negative preloadCount throws IllegalArgumentException, and a target of zero starts no
        // load until setTarget raises it.
        require(target >= 0) { "target must be >= 0, got $target" }
        if (target > 0) triggerLoadIfNeeded()
    }

    override fun take(): H? {
        var found: Entry<H>? = null
        // Blocks the calling thread until the mutex is free, so take stays synchronous for its
        // callers.
        runBlocking {
            mutex.withLock {
                val now = clock.now().toEpochMilliseconds()
                while (queue.isNotEmpty()) {
                    val candidate = queue.removeFirst()
                    // Expired entries at the head are destroyed and dropped one by one, each with
                    // its own Expired event, until a live entry turns up or the queue runs out.
                    if (now > candidate.expiresAt) {
                        runCatching { candidate.handle.destroy() }
                        bus.emit(
                            AdEvent.PoolChanged(
                                poolId,
                                queue.size,
                                target,
                                inFlight,
                                PoolChangeReason.Expired,
                            ),
                        )
                    } else {
                        // The chosen entry is already removed from the queue, so the caller alone
                        // now holds this handle.
                        found = candidate
                        break
                    }
                }
                _isReady.value = queue.isNotEmpty()
            }
        }
        if (found != null) {
            bus.emit(
                AdEvent.PoolChanged(
                    poolId,
                    runBlocking { mutex.withLock { queue.size } },
                    target,
                    inFlight,
                    PoolChangeReason.Acquired,
                ),
            )
            val handle = found!!.handle
            val queueSize = runBlocking { mutex.withLock { queue.size } }
            Log.i(TAG, "take[${poolId}]: handle=${handle.responseId}, queue=$queueSize")
        } else {
            Log.i(TAG, "take[${poolId}]: queue empty")
        }
        // Runs whether or not a handle was found, so taking an ad or finding the queue empty both
        // start a refill toward target.
        triggerLoadIfNeeded()
        return found?.handle
    }

    override fun returnAlive(handle: H) {
        // The handle is neither queued again nor destroyed here.
        Log.i(TAG, "returnAlive[${poolId}]: no-op (SimplePool не принимает handle обратно), handle=${handle.responseId}")
    }

    override fun refill() {
        triggerLoadIfNeeded()
    }

    override fun fetchOnDemand() {
        if (kind.value != Kind.Active) return
        scope.launch {
            val shouldLoad = mutex.withLock {
                // Starts a single load only when the pool has nothing queued and nothing loading,
                // and it ignores target entirely. Incrementing inFlight inside the same lock keeps
                // two overlapping calls from both launching.
                if (queue.isEmpty() && inFlight <= 0) {
                    inFlight++
                    true
                } else {
                    false
                }
            }
            if (shouldLoad) {
                Log.i(TAG, "fetchOnDemand[${poolId}]: запускаем on-demand load")
                launchLoads(1)
            } else {
                Log.i(TAG, "fetchOnDemand[${poolId}]: skip — queue или inFlight не пусты")
            }
        }
    }

    override suspend fun ensurePreloaded(count: Int, timeoutMs: Long?) {
        require(count > 0) { "count must be > 0, got $count" }
        if (kind.value != Kind.Active) return

        // Expired entries are purged first so they do not count as ready. Example: count 3, queue
        // 1, inFlight 1 gives t = 1, so one more load is reserved here.
        val (qsize, infly, toStart) = mutex.withLock {
            val purged = purgeExpiredLocked()
            if (purged > 0) {
                Log.i(TAG, "ensurePreloaded[${poolId}]: purged $purged expired entries")
            }
            val q = queue.size
            val i = inFlight
            val t = maxOf(count - q - i, 0)
            inFlight += t
            Triple(q, i, t)
        }
        // The fifth value is 1 when this call started any load and 0 otherwise, not the number of
        // loads started.
        bus.emit(AdEvent.PoolPrefetch(poolId, count, qsize, infly, if (toStart > 0) 1 else 0, timeoutMs))

        // Returns at once when the queue already holds count ads, and no wait takes place.
        if (qsize >= count) return
        if (toStart > 0) launchLoads(toStart)

        // The wait also ends when the pool turns Dead, as no ad can arrive after that.
        val readyOrDead = combine(isReady, kind) { ready, k -> ready || k == Kind.Dead }
        // The wait ends as soon as at least one ad is queued, not when count are, so it returns at
        // once if the queue was non-empty even below count. With a timeout it returns silently
        // when time runs out.
        if (timeoutMs == null) {
            readyOrDead.first { it }
            return
        }
        withTimeoutOrNull(timeoutMs) { readyOrDead.first { it } }
    }

    override fun onBackground() {
        Log.i(TAG, "onBackground[${poolId}]")
        // Only blocks loads that have not yet passed canLoad; a request already inside
        // singleLoader.load runs to the end.
        foreground.value = false
    }

    override fun onForeground() {
        Log.i(TAG, "onForeground[${poolId}]")
        foreground.value = true
        triggerLoadIfNeeded()
    }

    override fun onNetworkOnline() {
        Log.i(TAG, "onNetworkOnline[${poolId}]")
        online.value = true
        triggerLoadIfNeeded()
    }

    override fun evictAndRefill(responseId: ResponseId) {
        // Для SimplePool eviction не применяется.
        Log.i(TAG, "evictAndRefill[${poolId}]: no-op (SimplePool монотонный), responseId=$responseId")
    }

    override fun destroy() {
        Log.i(TAG, "destroy[${poolId}]")
        // Set synchronously so every later call that checks kind returns early at once; loads
        // still running see Dead when they finish and destroy their handle.
        kind.value = Kind.Dead
        scope.launch {
            mutex.withLock {
                for (entry in queue) {
                    runCatching { entry.handle.destroy() }
                }
                queue.clear()
                // Runs later on the scope. A handle that take already returned is not in the
                // queue, so it is not destroyed here.
                _isReady.value = false
            }
        }
        // The owner reports PoolDestroyed with its reason; destroying queued handles happens later,
        // inside the scope.
    }

    fun setTarget(newTarget: Int) {
        require(newTarget >= 0) { "target must be >= 0, got $newTarget" }
        if (kind.value != Kind.Active) return
        scope.launch {
            val (old, q, i) = mutex.withLock {
                val old = target
                target = newTarget
                Triple(old, queue.size, inFlight)
            }
            // Nothing is emitted or loaded when the value is unchanged. Lowering the target never
            // drops queued entries; it only stops further loads.
            if (old == newTarget) return@launch
            Log.i(TAG, "setTarget[${poolId}]: $old → $newTarget (size=$q, inFlight=$i)")
            bus.emit(
                AdEvent.PoolChanged(
                    poolId,
                    q,
                    newTarget,
                    i,
                    PoolChangeReason.TargetChanged,
                ),
            )
            triggerLoadIfNeeded()
        }
    }

    // ─── Логика пополнения ─────────────────────────────────────

    private fun triggerLoadIfNeeded() {
        if (kind.value != Kind.Active) return
        scope.launch {
            val toStart = mutex.withLock {
                val expired = purgeExpiredLocked()
                if (expired > 0) {
                    Log.i(TAG, "triggerLoadIfNeeded[${poolId}]: purged $expired expired entries")
                }
                // При backoff запрашиваем только 1, чтобы не ддосить.
                val desired = maxOf(target - queue.size - inFlight, 0)
                val capped = if (backoff.value.errorCount > 0) {
                    // During backoff, at most one load may be reserved or running in total.
                    // Example: errorCount 2, target 3, queue 0, inFlight 0 gives desired 3 but
                    // capped 1; with inFlight already 1 it gives 0.
                    minOf(desired, maxOf(1 - inFlight, 0))
                } else {
                    desired
                }
                // The reservation happens before launchLoads, under the same lock, so an
                // overlapping call sees it and does not overshoot target.
                inFlight += capped
                capped
            }
            if (toStart > 0) {
                Log.i(TAG, "triggerLoadIfNeeded[${poolId}]: toStart=$toStart, target=$target, errorCount=${backoff.value.errorCount}")
                launchLoads(toStart)
            }
        }
    }

    /**
     * Must be called with the mutex held. Unlike take, it removes expired entries anywhere in the
     * queue, swallows errors from destroy, and emits one Expired event for the whole batch.
     */
    private fun purgeExpiredLocked(): Int {
        val now = clock.now().toEpochMilliseconds()
        var removed = 0
        val iter = queue.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            if (now > entry.expiresAt) {
                iter.remove()
                runCatching { entry.handle.destroy() }
                removed++
            }
        }
        if (removed > 0) {
            _isReady.value = queue.isNotEmpty()
            bus.emit(
                AdEvent.PoolChanged(
                    poolId,
                    queue.size,
                    target,
                    inFlight,
                    PoolChangeReason.Expired,
                ),
            )
        }
        return removed
    }

    /**
     * Callers must already have added count to inFlight. Each load runs in its own coroutine, and
     * the finally block gives the slot back even when runOneLoad is cancelled or throws something
     * other than AdLoadException.
     */
    private fun launchLoads(count: Int) {
        repeat(count) {
            scope.launch {
                try {
                    runOneLoad()
                } finally {
                    mutex.withLock { inFlight-- }
                }
            }
        }
    }

    private suspend fun runOneLoad() {
        // Ждём, пока можно стартовать
        canLoad.first { it }
        if (kind.value != Kind.Active) return

        val startMs = SystemClock.elapsedRealtime()
        val queueSizeBefore = mutex.withLock { queue.size }
        // Read before the request, so it reflects the failures that came before this attempt.
        val requestAttempt = backoff.value.errorCount + 1

        val handle: H
        try {
            handle = singleLoader.load()
        } catch (e: AdLoadException) {
            handleLoadFailure(e, startMs, queueSizeBefore, requestAttempt)
            return
        }
        val elapsedMs = SystemClock.elapsedRealtime() - startMs
        mutex.withLock {
            // A pool destroyed during the load does not queue the handle; it is destroyed instead.
            if (kind.value != Kind.Active) {
                runCatching { handle.destroy() }
                return
            }
            // An entry expires one hour (SIMPLE_POOL_TTL_MS) after the load completes, not after
            // the request starts.
            queue.addLast(Entry(handle, clock.now().toEpochMilliseconds() + SIMPLE_POOL_TTL_MS))
            // The handle is queued under the lock with no check against target, so a queue can
            // briefly exceed a lowered target.
            _isReady.value = true
        }
        // Сброс backoff
        while (true) {
            val prev = backoff.value
            // Any success resets errorCount and delay to their starting values, even while other
            // loads are failing.
            if (backoff.compareAndSet(prev, BackoffState())) break
        }
        val queueSizeAfter = mutex.withLock { queue.size }
        Log.i(TAG, "runOneLoad[${poolId}]: FULL_FILL, handle=${handle.responseId}, queue=$queueSizeAfter")
        bus.emit(
            AdEvent.PoolFetched(
                poolId,
                FetchReason.AUTO_REFILL,
                requestAttempt,
                1,
                1,
                0,
                elapsedMs,
                FetchOutcome.FULL_FILL,
                null,
                queueSizeBefore,
            ),
        )
        bus.emit(
            AdEvent.PoolChanged(
                poolId,
                mutex.withLock { queue.size },
                target,
                mutex.withLock { maxOf(inFlight - 1, 0) },
                PoolChangeReason.FetchCompleted,
            ),
        )
        // Цепочка: если ещё нужно — добираем дальше
        triggerLoadIfNeeded()
    }

    /**
     * Only AdLoadException reaches this point; any other exception from load propagates to
     * launchLoads and bypasses backoff and events.
     */
    private suspend fun handleLoadFailure(
        e: AdLoadException,
        startMs: Long,
        queueSizeBefore: Int,
        requestAttempt: Int,
    ) {
        val elapsedMs = SystemClock.elapsedRealtime() - startMs
        val code = e.code
        val isPermanent = code in PERMANENT_ERROR_CODES
        val isNoFill = code in NO_FILL_CODES
        // Backoff
        var bo: BackoffState
        while (true) {
            val prev = backoff.value
            val newCount = prev.errorCount + 1
            // The delay grows from the previous delay, so jitter compounds over failures; the
            // result is truncated to Long and then capped. Example with hypothetical values:
            // previous delay 10000, multiplier 2 and jitter 1.1 give 22000.
            val withJitter = prev.delayMs * SIMPLE_POOL_MULTIPLIER * jitter()
            val newDelay = minOf(withJitter.toLong(), SIMPLE_POOL_MAX_DELAY_MS)
            val next = prev.copy(errorCount = newCount, delayMs = newDelay)
            if (backoff.compareAndSet(prev, next)) {
                bo = backoff.value
                break
            }
        }
        // A no-fill reports NO_FILL instead of ERROR but advances the backoff just like any other
        // failure.
        val outcome = if (isNoFill) FetchOutcome.NO_FILL else FetchOutcome.ERROR
        val errorCodeStr = if (isNoFill) "no_fill" else errorCodeString(code)
        Log.w(
            TAG,
            "runOneLoad[${poolId}]: $outcome, code=$code, attempt=$requestAttempt, isPermanent=$isPermanent, nextDelay=${bo.delayMs}ms",
        )
        bus.emit(
            AdEvent.PoolFetched(
                poolId,
                FetchReason.AUTO_REFILL,
                requestAttempt,
                1,
                0,
                1,
                elapsedMs,
                outcome,
                errorCodeStr,
                queueSizeBefore,
            ),
        )
        bus.emit(
            AdEvent.PoolChanged(
                poolId,
                mutex.withLock { queue.size },
                target,
                mutex.withLock { maxOf(inFlight - 1, 0) },
                PoolChangeReason.FetchCompleted,
            ),
        )

        // Dead makes canLoad false and makes triggerLoadIfNeeded, fetchOnDemand, ensurePreloaded
        // and setTarget return early, and it releases ensurePreloaded waiters.
        if (isPermanent || bo.errorCount > SIMPLE_POOL_MAX_RETRIES) {
            Log.w(TAG, "runOneLoad[${poolId}]: переход в Dead (isPermanent=$isPermanent, errorCount=${bo.errorCount})")
            kind.value = Kind.Dead
            return
        }

        // Only one failing load at a time schedules the delayed retry; other failures during that
        // delay report their events and return.
        if (!retryScheduled.compareAndSet(false, true)) return
        delay(bo.delayMs)
        retryScheduled.set(false)
        triggerLoadIfNeeded()
    }

    private data class BackoffState(val errorCount: Int = 0, val delayMs: Long = SIMPLE_POOL_BASE_DELAY_MS)

    /**
     * Scales the next delay by a factor centred on 1.0. Example with a ratio of 0.2: rnd 0.75
     * gives 1 + 0.25 × 0.4 = 1.1.
     */
    private fun jitter(): Double {
        val rnd = Random.nextDouble() // 0..1
        return 1.0 + (rnd - 0.5) * SIMPLE_POOL_JITTER_RATIO * 2 // ±20%
    }

    /**
     * Any code not listed here reports as internal.
     */
    private fun errorCodeString(code: Int): String = when (code) {
        NO_FILL_CODE -> "no_fill"
        NETWORK_ERROR_CODE -> "network_error"
        NETWORK_TIMEOUT_CODE -> "timeout"
        else -> "internal"
    }

    companion object {
        /** Коды ошибок, после которых пул переходит в Dead. */
        internal val PERMANENT_ERROR_CODES = emptySet<Int>()

        private const val NO_FILL_CODE = -1
        private const val NETWORK_ERROR_CODE = -3
        private const val NETWORK_TIMEOUT_CODE = -5

        /** Коды no-fill: outcome NO_FILL вместо ERROR. */
        internal val NO_FILL_CODES = setOf(NO_FILL_CODE)
    }
}
