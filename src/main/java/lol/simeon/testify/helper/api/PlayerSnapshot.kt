/*
 * Captures a serializable record of a player's identity, location, inventory, permissions and
 * operator flag, with the UUID serialized as a string.
 */
package lol.simeon.testify.helper.api

import java.util.UUID
import kotlinx.serialization.Serializable
import lol.simeon.testify.core.serialization.UuidAsStringSerializer

/**
 * Only uuid and name are required; the other fields default to no location, an empty inventory, no
 * permissions and not op.
 */
@Serializable
data class PlayerSnapshot(
    @Serializable(with = UuidAsStringSerializer::class)
    val uuid: UUID,
    val name: String,
    val location: LocationSnapshot? = null,
    val inventory: InventorySnapshot = InventorySnapshot(),
    val permissions: Set<String> = emptySet(),
    val op: Boolean = false,
)
