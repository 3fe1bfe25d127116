// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules.kotlin

/** The result of an async function that settles later; settle it once. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
