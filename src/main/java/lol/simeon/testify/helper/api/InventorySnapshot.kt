/*
 * Serializable inventory: the occupied slots, keyed by slot index, empty by default.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
data class InventorySnapshot(
    val contents: Map<Int, ItemSnapshot> = emptyMap(),
)
