/*
 * Holds a serializable request: a required kind plus optional subject, payload and token strings.
 */
package lol.simeon.testify.helper.api

import kotlinx.serialization.Serializable
import lol.simeon.testify.core.annotation.TestifyPreview

@TestifyPreview
@Serializable
data class HelperRequest(
    val type: HelperRequestType,
    val subject: String? = null,
    val payload: String? = null,
    val protocolVersion: Int = HELPER_PROTOCOL_VERSION,
    val token: String? = null,
) {
    companion object {
        /**
         * Filled into protocolVersion when a request omits it.
         */
        const val HELPER_PROTOCOL_VERSION: Int = 1
    }
}
