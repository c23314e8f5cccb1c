/*
 * Keeps helper state in process memory: an event list and a name-keyed player map, each guarded by
 * a lock on the collection itself. Console commands become recorded COMMAND events, and permission
 * changes swap a player's snapshot for an updated copy. reset empties both collections.
 */
package lol.simeon.testify.helper.backend

import lol.simeon.testify.helper.api.HelperCapability
import lol.simeon.testify.helper.api.HelperEvent
import lol.simeon.testify.helper.api.HelperEventType
import lol.simeon.testify.helper.api.PlayerSnapshot

/**
 * By default every HelperCapability entry is advertised.
 */
class InMemoryHelperBackend(
    override val capabilities: Set<HelperCapability> = HelperCapability.entries.toSet(),
) : HelperBackend {
    private val recordedEvents: MutableList<HelperEvent> = mutableListOf()
    /**
     * Insertion-ordered map keyed by snapshot name, so a later setPlayer with the same name
     * replaces the earlier snapshot.
     */
    private val players: MutableMap<String, PlayerSnapshot> = linkedMapOf()

    override fun record(event: HelperEvent) {
        synchronized(recordedEvents) {
            recordedEvents += event
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while other threads keep
     * recording.
     */
    override fun events(): List<HelperEvent> =
        synchronized(recordedEvents) { recordedEvents.toList() }

    override fun setPlayer(snapshot: PlayerSnapshot) {
        synchronized(players) {
            players[snapshot.name] = snapshot
        }
    }

    override fun player(name: String): PlayerSnapshot? =
        synchronized(players) { players[name] }

    override fun dispatchConsoleCommand(command: String) {
        // Blank commands throw IllegalArgumentException before any event is recorded.
        require(command.isNotBlank()) { "Console command cannot be blank." }
        record(HelperEvent(HelperEventType.COMMAND, "console", command))
    }

    override fun grantPermission(playerName: String, permission: String) {
        updatePlayerPermissions(playerName) { permissions -> permissions + permission }
    }

    override fun revokePermission(playerName: String, permission: String) {
        updatePlayerPermissions(playerName) { permissions -> permissions - permission }
    }

    override fun reset() {
        synchronized(recordedEvents) {
            recordedEvents.clear()
        }
        synchronized(players) {
            players.clear()
        }
    }

    // Unknown players are left untouched.
    private fun updatePlayerPermissions(playerName: String, update: (Set<String>) -> Set<String>) {
        synchronized(players) {
            val player = players[playerName] ?: return
            // Example: permissions {"a"} granted "b" become {"a", "b"}, and revoking an absent
            // permission leaves the set unchanged.
            players[playerName] = player.copy(permissions = update(player.permissions))
        }
    }
}
