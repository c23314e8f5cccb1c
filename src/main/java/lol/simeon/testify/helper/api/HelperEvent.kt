/*
 * Holds one serializable event: its kind, subject, message, creation time and optional string
 * attributes.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable

@Serializable
data class HelperEvent(
    val type: HelperEventType,
    val subject: String,
    val message: String,
    val timestampMillis: Long = System.currentTimeMillis(),
    val attributes: Map<String, String> = emptyMap(),
)
