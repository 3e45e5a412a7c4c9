package expo.modules.applovin.applovin.config

/**
 * Тестовые флаги для dry-launch и QA.
 */
data class TestingConfig(
    val testDeviceAdvertisingIds: List<String>,
    val googleTestDeviceIds: List<String> = emptyList(),
    val facebookTestDeviceIds: List<String> = emptyList(),
    val debugGeography: String? = null,
) {
    /**
     * True, если хоть один тестовый device-ID задан.
     */
    val isDebugSession: Boolean get() =
        testDeviceAdvertisingIds.isNotEmpty() ||
            googleTestDeviceIds.isNotEmpty() ||
            facebookTestDeviceIds.isNotEmpty()

    companion object {
        // Holds no device IDs, so isDebugSession is false.
        val EMPTY = TestingConfig(emptyList(), emptyList(), emptyList(), null)
    }
}
