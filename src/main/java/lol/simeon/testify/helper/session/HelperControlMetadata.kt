/*
 * Holds the control port and token parsed from the helper marker file.
 */
package lol.simeon.testify.helper.session

internal data class HelperControlMetadata(
  val port: Int,
  val token: String,
)
