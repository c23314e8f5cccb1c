/*
 * Enumerates what a HelperBackend can do, one constant per kind of operation it offers.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
enum class HelperCapability {
    EVENTS,
    PLAYER_SNAPSHOTS,
    CONSOLE_COMMANDS,
    PERMISSIONS,
    RESET,
}
