package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.AppLovinGraph

/** Builds the module's event serializer from the graph's pools config. */
internal class EventSerializerInit(
    private val module: AppLovinModule,
    private val graph: AppLovinGraph,
) {
    /**
     * BusSubscriberInit reads module.eventSerializer for every event it sends, so this must run
     * first.
     */
    operator fun invoke() {
        module.eventSerializer = EventSerializer(graph.poolsConfig)
    }
}
