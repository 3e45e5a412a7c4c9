/*
 * Runs the Google UMP consent flow for the ad SDK and publishes its result as two state flows and
 * one consent event on the bus. initialize retries doInitialize up to the attempt limit on the
 * main thread. Each attempt builds request parameters, requests a consent info update, loads and
 * shows the form if needed, then reads the flags, recording a before/after snapshot on every path.
 * emitConsentInfo reads that snapshot after the loop, so each attempt must write it before
 * returning. showPrivacyOptionsForm refreshes the flags after a successful form, and
 * onConsentInfoReset clears the UMP state, both flows and the snapshot.
 */
package expo.modules.applovin.applovin.consent

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import expo.modules.applovin.applovin.config.PrivacyConfig
import expo.modules.applovin.applovin.config.TestingConfig
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.ports.ConsentGate
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.ConsentStatus

import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google UMP gate.
 *
 *  1. consentInformation = UserMessagingPlatform.getConsentInformation(context)
 *  2. requestConsentInfoUpdate(act, params)
 *  3. loadAndShowConsentFormIfRequired(act)
 *  4. consentInformation.canRequestAds() → canRequestAds
 *  5. consentInformation.privacyOptionsRequirementStatus → isPrivacyOptionsRequired
 *
 * ### Failure bypass
 * Initialization is tried [MAX_INIT_ATTEMPTS] times; if every attempt
 * fails we set `canRequestAds=true`, log a warning and report the
 * bypass so the SDK still initializes.
 */
class UmpConsentGate(
    context: Context,
    private val privacy: PrivacyConfig,
    private val testing: TestingConfig,
    private val bus: EventBus,
) : ConsentGate {

    /**
     * Obtained once at construction; update, form, flag reads and reset all go through this one
     * field, so they share a single consent state.
     */
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /**
     * Starts false so ad requests stay gated until a flow completes; only refreshFlags, the bypass
     * path and onConsentInfoReset change it.
     */
    private val _canRequestAds = MutableStateFlow(false)
    override val canRequestAds: StateFlow<Boolean> = _canRequestAds.asStateFlow()

    /**
     * Same writers as _canRequestAds; it is true only when UMP reports the privacy options
     * requirement as REQUIRED.
     */
    private val _isPrivacyOptionsRequired = MutableStateFlow(false)
    override val isPrivacyOptionsRequired: StateFlow<Boolean> =
        _isPrivacyOptionsRequired.asStateFlow()

    /**
     * The whole flow runs on the main dispatcher, where the Activity-based form calls are made;
     * immediate skips a redispatch when the caller is already on main.
     */
    override suspend fun initialize(activity: Activity): AdOutcome<Unit> =
        withContext(Dispatchers.Main.immediate) {
            // Keeps only the most recent failure, so after three failed attempts the event carries
            // the third error.
            var lastErr: AdError.Init? = null
            // Attempts run back to back with no delay; for example, a failure on attempt 1 and
            // success on attempt 2 emits attemptsUsed = 2 and returns Ok.
            for (attempt in 1..MAX_INIT_ATTEMPTS) {
                when (val r = doInitialize(activity)) {
                    is AdOutcome.Ok -> {
                        emitConsentInfo(attemptsUsed = attempt, bypassed = false, lastError = null)
                        // Returns from the whole withContext block, skipping the bypass code
                        // below.
                        return@withContext r
                    }
                    is AdOutcome.Err -> {
                        // The cast relies on doInitialize producing only AdError.Init errors,
                        // which both requestUpdate and loadAndShowFormIfRequired do.
                        lastErr = r.error as AdError.Init
                        Log.w(TAG, "UMP attempt $attempt/$MAX_INIT_ATTEMPTS failed: ${lastErr.message}")
                    }
                }
            }
            Log.w(
                TAG,
                "UMP failed all $MAX_INIT_ATTEMPTS attempts — bypassing consent gate. " +
                    "Last error: ${lastErr?.message}",
            )
            // Bypass allows ads and hides privacy options so the SDK can still initialize; the
            // snapshot left by the last failed attempt is still reported.
            _canRequestAds.value = true
            _isPrivacyOptionsRequired.value = false
            emitConsentInfo(
                attemptsUsed = MAX_INIT_ATTEMPTS,
                bypassed = true,
                lastError = lastErr,
            )
            // Always Ok after the loop, so initialize never returns an error; the bypass shows
            // only in the event's bypass flag and the log.
            AdOutcome.Ok(Unit)
        }

    /**
     * Emit a single [AdEvent.ConsentInfo] describing the outcome of the
     * initialize() call. Reads [lastConsentSnapshot] which is written
     * inside [doInitialize].
     */
    private fun emitConsentInfo(
        attemptsUsed: Int,
        bypassed: Boolean,
        lastError: AdError.Init?,
    ) {
        // Read once into a local so before and after come from the same volatile read; with no
        // snapshot both fields report Unknown.
        val snap = lastConsentSnapshot
        // A null lastError, as on success, leaves both errorCode and errorMessage null.
        val errorCode: String? = lastError?.let { mapInitErrorCode(it) }
        bus.emit(
            AdEvent.ConsentInfo(
                before = snap?.before ?: ConsentStatus.Unknown,
                after = snap?.after ?: ConsentStatus.Unknown,
                attempts = attemptsUsed,
                bypass = bypassed,
                errorCode = errorCode,
                errorMessage = lastError?.message,
            ),
        )
    }

    /**
     * Map a sealed [AdError.Init] subtype to its `error_code` string.
     * The sealed `when` is exhaustive; adding a subtype breaks compile.
     */
    private fun mapInitErrorCode(e: AdError.Init): String = when (e) {
        is AdError.Init.PlayServicesMissing -> "play_services_missing"
        is AdError.Init.Internal -> "internal"
    }

    /**
     * Written by doInitialize and cleared by onConsentInfoReset; volatile so resolvedConsentStatus
     * readers on other threads see the latest snapshot.
     */
    @Volatile
    internal var lastConsentSnapshot: ConsentSnapshot? = null

    /** Consent status after the last flow, or [ConsentStatus.Unknown] if none finished. */
    val resolvedConsentStatus: ConsentStatus
        get() = lastConsentSnapshot?.after ?: ConsentStatus.Unknown

    /**
     * Status captured before the form flow and after it; after is Unknown whenever the attempt
     * failed.
     */
    internal data class ConsentSnapshot(
        val before: ConsentStatus,
        val after: ConsentStatus,
    )

    /**
     * Every return path writes lastConsentSnapshot first, so after a retry loop the snapshot
     * always describes the last attempt.
     */
    private suspend fun doInitialize(activity: Activity): AdOutcome<Unit> {
        // Fixed order: params → request → load+show → flags.
        val params = buildParams(activity)
        val updateOutcome = requestUpdate(activity, params)
        if (updateOutcome is AdOutcome.Err) {
            // Init failed before we could read consent status — record an
            // unknown snapshot so the consent info event still reports both states.
            lastConsentSnapshot = ConsentSnapshot(
                before = ConsentStatus.Unknown,
                after = ConsentStatus.Unknown,
            )
            return updateOutcome
        }
        /**
         * Read only after the update succeeds, so it reflects the status that update returned.
         */
        val consentBefore = toCore(consentInformation.consentStatus)
        Log.i(
            TAG,
            "requestConsentInfoUpdate ok: status=$consentBefore, " +
                "isConsentFormAvailable=${consentInformation.isConsentFormAvailable}",
        )
        // Signal the consent init stage when a consent form is available.
        if (consentInformation.isConsentFormAvailable) {
            // Emitted on every attempt that finds a form available, so retries can emit it more
            // than once.
            bus.emit(AdEvent.InitStateChanged("consent"))
        }
        val formOutcome = loadAndShowFormIfRequired(activity)
        if (formOutcome is AdOutcome.Err) {
            // The update succeeded, so the before status is known, but after is recorded as
            // Unknown.
            lastConsentSnapshot = ConsentSnapshot(
                before = consentBefore,
                after = ConsentStatus.Unknown,
            )
            return formOutcome
        }
        /**
         * Flags are read only after the form flow, so canRequestAds reflects any choice the user
         * just made; failed attempts leave the flags untouched.
         */
        refreshFlags()
        val consentAfter = toCore(consentInformation.consentStatus)
        lastConsentSnapshot = ConsentSnapshot(
            before = consentBefore,
            after = consentAfter,
        )
        Log.i(
            TAG,
            "consent flow done: before=$consentBefore, after=$consentAfter, " +
                "canRequestAds=${_canRequestAds.value}, " +
                "privacyOptionsRequired=${_isPrivacyOptionsRequired.value}",
        )
        return AdOutcome.Ok(Unit)
    }

    /**
     * Map UMP's `consentStatus` Int to our [ConsentStatus] enum. UMP
     * Java constants:
     * - UNKNOWN = 0
     * - NOT_REQUIRED = 1
     * - REQUIRED = 2
     * - OBTAINED = 3
     */
    private fun toCore(umpStatus: Int): ConsentStatus = when (umpStatus) {
        1 -> ConsentStatus.NotRequired
        2 -> ConsentStatus.Required
        3 -> ConsentStatus.Obtained
        else -> ConsentStatus.Unknown
    }

    /**
     * Suspends until the privacy options form reports back; a form error becomes an Internal Err
     * and leaves the flags unchanged.
     */
    override suspend fun showPrivacyOptionsForm(activity: Activity): AdOutcome<Unit> =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine<AdOutcome<Unit>> { cont ->
                UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                    if (!cont.isActive) return@showPrivacyOptionsForm
                    if (formError != null) {
                        cont.resume(
                            AdOutcome.Err(
                                AdError.Init.Internal(
                                    "privacy options form: ${formError.message}",
                                ),
                            ),
                        )
                    } else {
                        // Refreshed before resuming so a caller reading the flows right after this
                        // call sees the user's new choice.
                        refreshFlags()
                        cont.resume(AdOutcome.Ok(Unit))
                    }
                }
            }
        }

    /**
     * Returns the gate to its initial state: ads stay blocked until initialize runs again, and
     * resolvedConsentStatus becomes Unknown.
     */
    override fun onConsentInfoReset() {
        consentInformation.reset()
        _canRequestAds.value = false
        _isPrivacyOptionsRequired.value = false
        lastConsentSnapshot = null
    }

    // region Private

    private fun buildParams(activity: Activity): ConsentRequestParameters {
        // The under-age tag is always false; debug settings are attached below only when the
        // testing config asks for them.
        val builder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)

        // Debug settings only when a test geography or test devices are configured.
        val geo = testing.debugGeography
        val devices = testing.googleTestDeviceIds
        if (geo != null || devices.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity).apply {
                // Matching ignores case, so eea selects EEA; any unrecognized name falls back to
                // the same value as DISABLED.
                geo?.let {
                    // UMP debug geography values: 0 disabled, 1 EEA, 3 regulated US state, 4 other.
                    setDebugGeography(
                        when (it.uppercase(Locale.ROOT)) {
                            "DISABLED" -> 0
                            "EEA" -> 1
                            "REGULATED_US_STATE" -> 3
                            "OTHER" -> 4
                            else -> 0
                        },
                    )
                }
                // Every configured hash is registered; with a geography set and an empty list,
                // debug settings are still built.
                devices.forEach { addTestDeviceHashedId(it) }
            }.build()
            builder.setConsentDebugSettings(debugSettings)
        }

        return builder.build()
    }

    /**
     * Wraps the UMP success/failure callback pair in a suspension; success resumes Ok without
     * touching the flags, and failure carries UMP's message and error code in an Internal error.
     */
    private suspend fun requestUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
    ): AdOutcome<Unit> = suspendCancellableCoroutine { cont ->
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Flags are refreshed in `doInitialize` after the form flow.
                resumeOk(cont)
            },
            { err ->
                resumeErr(
                    cont,
                    AdError.Init.Internal(
                        "UMP requestConsentInfoUpdate: ${err.message} " +
                            "(code=${err.errorCode})",
                    ),
                )
            },
        )
    }

    /**
     * Suspends until UMP reports the form flow finished; a null error means success, including
     * when no form had to be shown.
     */
    private suspend fun loadAndShowFormIfRequired(activity: Activity): AdOutcome<Unit> =
        suspendCancellableCoroutine { cont ->
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { err ->
                if (err != null) {
                    resumeErr(
                        cont,
                        AdError.Init.Internal(
                            "UMP loadAndShowConsentFormIfRequired: ${err.message} " +
                                "(code=${err.errorCode})",
                        ),
                    )
                } else {
                    resumeOk(cont)
                }
            }
        }

    /**
     * The one place that copies UMP's flags into the state flows; called after a successful form
     * flow and after the privacy options form.
     */
    private fun refreshFlags() {
        _canRequestAds.value = consentInformation.canRequestAds()
        _isPrivacyOptionsRequired.value =
            consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * The isActive check keeps a late or repeated callback from resuming a continuation that was
     * cancelled or already resumed.
     */
    private fun resumeOk(cont: CancellableContinuation<AdOutcome<Unit>>) {
        if (cont.isActive) cont.resume(AdOutcome.Ok(Unit))
    }

    private fun resumeErr(
        cont: CancellableContinuation<AdOutcome<Unit>>,
        err: AdError.Init,
    ) {
        if (cont.isActive) cont.resume(AdOutcome.Err(err))
    }
    // endregion

    companion object {
        private const val TAG = "ExpoApplovin.Ump"
        /**
         * Counts the first try; initialize bypasses consent after this many consecutive failures.
         */
        private const val MAX_INIT_ATTEMPTS = 3
    }
}
