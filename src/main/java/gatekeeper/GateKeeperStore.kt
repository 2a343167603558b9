/*
 * Stores gate keepers per app id in concurrent maps, keyed by gate keeper name within each app.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Returns null for an app id that was never set, and an empty list if it was set with an empty
     * list; order follows the map, not the list passed in.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        return gateKeepersByApp[appId]?.map { it.value }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // Each call replaces the app's whole map; a later entry with a duplicate name overwrites
        // an earlier one.
        gateKeepersByApp[appId] = ConcurrentHashMap<String, GateKeeper>().apply {
            gateKeeperList.forEach {
                put(it.name, it)
            }
        }
    }
}
