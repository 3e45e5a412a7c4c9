/*
 * Sends each AdEvent to two shared flows. One replays the last 16 events to late subscribers. The
 * other delivers only events emitted after subscribing. emit never suspends, and a slow collector
 * loses the oldest buffered events rather than blocking the sender.
 */
package expo.modules.applovin.core.bus

import expo.modules.applovin.core.types.AdEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus {

  // Replays the most recent events to new subscribers.
  private val _flow =
      MutableSharedFlow<AdEvent>(
          replay = 16,
          extraBufferCapacity = 64,
          onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )

  val events: SharedFlow<AdEvent> = _flow.asSharedFlow()

  // Delivers only events emitted after subscribing.
  private val _flowLive =
      MutableSharedFlow<AdEvent>(
          replay = 0,
          extraBufferCapacity = 64,
          onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )

  val eventsLive: SharedFlow<AdEvent> = _flowLive.asSharedFlow()

  /**
   * Counts only collectors of events, not of eventsLive.
   */
  val subscriptionCount: StateFlow<Int>
    get() = _flow.subscriptionCount

  fun emit(event: AdEvent) {
    // Under DROP_OLDEST, tryEmit always succeeds, so its result is ignored; with no collectors,
    // eventsLive simply drops the event.
    _flow.tryEmit(event)
    _flowLive.tryEmit(event)
  }
}
