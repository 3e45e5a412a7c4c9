/*
 * Unit-tests SimplePool on its own, away from the module. A fake SingleLoader takes 10 ms of
 * virtual time per load, records each start in loadTimes and throws while failing is set. A Clock
 * over the mutable now lets tests age entries. The pool runs on backgroundScope, so its loops are
 * cancelled when the test ends and time only moves through advanceTimeBy.
 */
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SimplePool
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SimplePoolTest {
  private class Handle(override val responseId: ResponseId, override val loadedAt: Instant) : AdHandle {
    override val poolId = PoolId("p")
    var destroyed = false
    override fun destroy() { destroyed = true }
  }

  private var now = Instant.fromEpochMilliseconds(0)
  private val bus = EventBus()
  private val loadTimes = ArrayList<Long>()
  private var failing = false

  private fun TestScope.pool(target: Int, scope: CoroutineScope = backgroundScope) = SimplePool(
    poolId = PoolId("p"),
    preloadCount = target,
    singleLoader = object : SingleLoader<Handle> {
      override suspend fun load(): Handle {
        loadTimes += testScheduler.currentTime
        delay(10)
        if (failing) throw AdLoadException(-1, "no fill")
        // Response ids count loads, e.g. the third load gives r3, and loadedAt is whatever now
        // holds when the load finishes.
        return Handle(ResponseId("r${loadTimes.size}"), now)
      }
    },
    scope = scope,
    bus = bus,
    clock = Clock { now },
  )

  /** Background work is not awaited by advanceUntilIdle: run a second of it instead. */
  private fun TestScope.settle() {
    advanceTimeBy(1_000)
    runCurrent()
  }

  @Test
  fun fillsToTargetAndRefillsAfterTake() = runTest {
    val pool = pool(3)
    settle()
    assertEquals(3, loadTimes.size)
    assertTrue(pool.isReady.value)
    assertTrue(pool.take() != null)
    settle()
    assertEquals(4, loadTimes.size)
  }

  @Test
  fun expiredEntryIsDestroyedOnTake() = runTest {
    val pool = pool(1)
    settle()
    // Moves the clock just past one hour after loading, and target 0 prevents a refill, so the
    // single entry is expired when taken.
    now += 1.hours
    now += kotlin.time.Duration.parse("1ms")
    pool.setTarget(0)
    settle()
    assertNull(pool.take())
    assertTrue(bus.events.replayCache.any { it is AdEvent.PoolChanged && it.reason == PoolChangeReason.Expired })
  }

  @Test
  fun failuresBackOffWithGrowingCappedDelaysOneRetryAtATimeThenDie() = runTest {
    failing = true
    val pool = pool(3)
    advanceTimeBy(100)
    // With failing set, all three slots start loading at once; after that, only one retry runs at
    // a time.
    assertEquals("three loads start together", 3, loadTimes.size)
    advanceTimeBy(60_000)
    assertEquals("then a single retry", 4, loadTimes.size)
    advanceTimeBy(10_000_000)
    assertEquals("the pool is dead after the eleventh failure", 11, loadTimes.size)
    // The first two starts share time 0, so dropping them leaves the third start followed by each
    // retry. The gaps between them must grow and cap at 300 s plus the 10 ms load.
    val gaps = loadTimes.drop(2).zipWithNext { a, b -> b - a }
    assertTrue(gaps[1] > gaps[0] && gaps.zipWithNext().all { (a, b) -> b >= a })
    assertTrue(gaps.all { it <= 300_000 + 10 })
    assertEquals(300_010L, gaps.last())
    // After the eleventh failure, a refill is expected to start nothing.
    pool.refill()
    advanceTimeBy(1_000_000)
    assertEquals(11, loadTimes.size)
  }

  @Test
  fun backgroundPausesLoadsUntilForeground() = runTest {
    val pool = pool(0)
    // Loads are paused before the target rises to 2, so none start until onForeground.
    pool.onBackground()
    pool.setTarget(2)
    settle()
    assertEquals(0, loadTimes.size)
    pool.onForeground()
    settle()
    assertEquals(2, loadTimes.size)
  }
}
