/*
 * Serializable item stack: a material name and an amount.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
data class ItemSnapshot(
    val material: String,
    val amount: Int,
)
