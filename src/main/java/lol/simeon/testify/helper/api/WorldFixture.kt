/*
 * Serializable world description: a required name plus optional seed and generator.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
data class WorldFixture(
    val name: String,
    val seed: Long? = null,
    val generator: String? = null,
)
