/*
 * Serializable reply: a success flag, a required message and an optional payload, null when
 * omitted.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable
import lol.simeon.testify.core.annotation.TestifyPreview

@TestifyPreview
@Serializable
data class HelperResponse(
    val success: Boolean,
    val message: String,
    val payload: String? = null,
)
