/*
 * Contract for a backend that records helper events, stores player snapshots by name, dispatches
 * console commands, edits permissions and clears state.
 */
package lol.simeon.testify.helper.backend

import lol.simeon.testify.helper.api.HelperCapability
import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.PlayerSnapshot

interface HelperBackend {
    val capabilities: Set<HelperCapability>

    fun record(event: HelperEvent)

    fun events(): List<HelperEvent>

    fun setPlayer(snapshot: PlayerSnapshot)

    /**
     * Returns null when no snapshot is stored under that name.
     */
    fun player(name: String): PlayerSnapshot?

    fun dispatchConsoleCommand(command: String)

    fun grantPermission(playerName: String, permission: String)

    fun revokePermission(playerName: String, permission: String)

    fun reset()
}
