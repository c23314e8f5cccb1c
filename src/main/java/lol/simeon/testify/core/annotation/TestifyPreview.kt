/*
 * Marks helper API that is still a preview. It is a plain marker and demands no opt-in.
 */
package lol.simeon.testify.core.annotation

annotation class TestifyPreview
