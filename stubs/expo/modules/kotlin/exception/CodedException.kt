// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules.kotlin.exception

/** An error with a [code] that JavaScript receives alongside the message. */
open class CodedException(
    val code: String,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause)
