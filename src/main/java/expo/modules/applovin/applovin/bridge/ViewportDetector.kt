/*
 * Tracks whether a view is actually on screen and calls onEnter or onExit when that changes, with
 * optional delays in each direction. After attach(), scroll, layout and pre-draw callbacks from
 * the view tree all run checkVisibility(), which compares the current state with lastVisible and
 * pendingExit. All timers go through one main-thread Handler, so detach() can cancel both
 * runnables before it unregisters the listeners. A brief disappearance shorter than exitDebounceMs
 * is swallowed, and onEnter does not fire again.
 */
package expo.modules.applovin.applovin.bridge

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

class ViewportDetector(
  private val view: View,
  private val enterDebounceMs: Long = 0L,
  private val exitDebounceMs: Long = 0L,
  private val onEnter: () -> Unit,
  private val onExit: () -> Unit,
) {

  private companion object {
    const val TAG = "ExpoAdmob.Viewport"
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set to true at once on entry, even when onEnter is delayed. It stays true during a pending
   * exit until debouncedExit runs, so isVisible() reports the last confirmed state.
   */
  private var lastVisible = false
  /**
   * True only while a delayed exit is queued; checkVisibility uses it to cancel that exit if the
   * view comes back.
   */
  private var pendingExit = false
  private val visibleRect = Rect()

  private val debouncedEnter = Runnable {
    Log.d(TAG, "debouncedEnter: срабатывает")
    onEnter()
  }

  private val debouncedExit = Runnable {
    pendingExit = false
    lastVisible = false
    Log.d(TAG, "debouncedExit: срабатывает")
    onExit()
  }

  private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
    checkVisibility()
  }

  private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    checkVisibility()
  }

  private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
    checkVisibility()
    // Returning true lets the draw go ahead; the listener only observes.
    true
  }

  fun attach() {
    val vto = view.viewTreeObserver
    // On a dead observer nothing is registered, and checkVisibility runs only through recheck().
    if (!vto.isAlive) return
    vto.addOnScrollChangedListener(scrollListener)
    vto.addOnGlobalLayoutListener(globalLayoutListener)
    vto.addOnPreDrawListener(preDrawListener)
    Log.d(TAG, "attach: listeners подписаны")
  }

  fun detach() {
    mainHandler.removeCallbacks(debouncedEnter)
    mainHandler.removeCallbacks(debouncedExit)
    pendingExit = false

    try {
      val vto = view.viewTreeObserver
      if (vto.isAlive) {
        vto.removeOnScrollChangedListener(scrollListener)
        vto.removeOnGlobalLayoutListener(globalLayoutListener)
        vto.removeOnPreDrawListener(preDrawListener)
      }
    } catch (e: Exception) {
      Log.w(TAG, "detach: ошибка при снятии listeners", e)
    }
    // Resets state without calling onExit, so a later attach starts from "not visible" and fires
    // onEnter again.
    lastVisible = false
    Log.d(TAG, "detach: listeners сняты")
  }

  fun recheck() {
    checkVisibility()
  }

  private fun checkVisibility() {
    // Visible means shown in the hierarchy and clipped to a non-empty on-screen rectangle; a view
    // scrolled fully off screen yields false.
    val isNowVisible = view.isShown &&
      view.getGlobalVisibleRect(visibleRect) &&
      visibleRect.width() > 0 &&
      visibleRect.height() > 0

    // The check only returns early when no exit is pending. An invisible result with an exit
    // pending falls through and is ignored at the !pendingExit check.
    if (isNowVisible == lastVisible && !pendingExit) {
      return
    }

    if (isNowVisible) {
      // Example: exitDebounceMs = 300, view scrolls off at 0 ms and back at 100 ms; the queued
      // exit is dropped and neither callback fires.
      if (pendingExit) {
        Log.d(TAG, "checkVisibility: транзиентный выход отменён")
        mainHandler.removeCallbacks(debouncedExit)
        pendingExit = false
        return
      }
      lastVisible = true
      Log.d(TAG, "checkVisibility: вошёл в viewport")
      mainHandler.removeCallbacks(debouncedEnter)
      if (enterDebounceMs > 0L) {
        mainHandler.postDelayed(debouncedEnter, enterDebounceMs)
      } else {
        onEnter()
      }
    } else {
      if (!pendingExit) {
        Log.d(TAG, "checkVisibility: выход (debounce)")
        // Drops an enter that has not fired yet, so a view that leaves within enterDebounceMs
        // never reports onEnter.
        mainHandler.removeCallbacks(debouncedEnter)
        if (exitDebounceMs > 0L) {
          pendingExit = true
          mainHandler.postDelayed(debouncedExit, exitDebounceMs)
        } else {
          lastVisible = false
          onExit()
        }
      }
    }
  }

  fun isVisible(): Boolean = lastVisible
}
