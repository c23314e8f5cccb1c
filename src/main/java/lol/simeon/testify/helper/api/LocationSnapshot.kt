/*
 * Serializable position: a world name plus x, y and z coordinates.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
data class LocationSnapshot(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
)
