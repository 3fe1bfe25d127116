// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules.kotlin.modules

import kotlin.reflect.typeOf

import expo.modules.kotlin.AppContext

/** A native module; the host builds it, gives it an [appContext] and reads its [definition]. */
abstract class Module {
  @Volatile internal var boundContext: AppContext? = null

  /** Where [sendEvent] goes; set by the host while the module is alive. */
  @Volatile internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  /** The host's context for this module. */
  val appContext: AppContext
    get() = boundContext ?: throw IllegalStateException("the module is not attached to a host")

  /** Sends [name] with [body] to JavaScript's listeners; dropped while nobody observes. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }

  /** The module's name, events, lifecycle hooks and functions. */
  abstract fun definition(): ModuleDefinitionData

  // Async functions with arguments (the modules' sync functions take none). They live here, a step
  // further out than the builder's own argument-less Function and AsyncFunction, so that a lambda
  // without declared parameters picks those rather than being read as taking `it`.

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      noinline body: (P0) -> R,
  ) = add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      noinline body: (P0, P1) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      noinline body: (P0, P1, P2) -> R,
  ) =
      add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
      }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(
      name: String,
      noinline body: (P0, P1, P2, P3) -> R,
  ) =
      add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
      }
}
