package expo.modules.applovin.core.types

/**
 * Reason why a pool was destroyed.
 * */
enum class PoolDestroyReason { RECONFIGURE, SHUTDOWN }
