/*
 * One shared Json setup: writes defaults, ignores unknown keys, gives compact output.
 */
package lol.simeon.testify.helper.session

import kotlinx.serialization.json.Json

object HelperJson {
  val format: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    prettyPrint = false
  }
}
