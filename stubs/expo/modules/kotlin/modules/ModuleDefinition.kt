// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules.kotlin.modules

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass
import kotlin.reflect.KType

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Builds a module's definition with the DSL of [ModuleDefinitionBuilder]. */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** What a module declares: its name, events, lifecycle hooks and functions. */
class ModuleDefinitionData internal constructor(
    val name: String,
    val events: Set<String>,
    internal val onCreate: (() -> Unit)?,
    internal val onDestroy: (() -> Unit)?,
    internal val onStartObserving: (() -> Unit)?,
    internal val onStopObserving: (() -> Unit)?,
    internal val functions: Map<String, FunctionDefinition>,
)

/**
 * One function JavaScript can call. [paramTypes] are the declared parameter types; a last
 * parameter of type [Promise] makes it the Promise form.
 */
class FunctionDefinition internal constructor(
    val name: String,
    val isAsync: Boolean,
    private val paramTypes: List<KType>,
    private val body: (Array<Any?>) -> Any?,
) {
  private val takesPromise = paramTypes.lastOrNull()?.classifier == Promise::class

  /**
   * Runs the function on this thread with JS-shaped [args] and returns its result (null for Unit),
   * or for the Promise form what the promise settled with; a reject is thrown as [CodedException].
   */
  internal fun call(args: List<Any?>): Any? {
    val jsTypes = if (takesPromise) paramTypes.dropLast(1) else paramTypes
    if (args.size > jsTypes.size) {
      throw CodedException(
          "ERR_INVALID_ARGS", "$name takes ${jsTypes.size} arguments, got ${args.size}", null)
    }
    val converted = jsTypes.mapIndexed { i, type -> fromJs(args.getOrNull(i), type, "argument $i of $name") }
    if (!takesPromise) return body(converted.toTypedArray()).takeUnless { it == Unit }
    val promise = SettlingPromise()
    body((converted + promise).toTypedArray())
    return promise.await(name)
  }
}

/** The `ModuleDefinition { }` DSL; the functions with arguments are in [Module]. */
class ModuleDefinitionBuilder @PublishedApi internal constructor() {
  private var name: String? = null
  private val events = LinkedHashSet<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onStartObserving: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun <R> Function(name: String, body: () -> R) = add(name, false, emptyList()) { body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, true, emptyList()) { body() }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, async, types, body)
  }

  @PublishedApi
  internal fun build() =
      ModuleDefinitionData(
          name ?: throw IllegalStateException("a module definition needs a Name"),
          events,
          onCreate,
          onDestroy,
          onStartObserving,
          onStopObserving,
          functions,
      )
}

/**
 * Converts a JS-shaped value (Double for numbers, Map, List, String, Boolean, null) to [type];
 * throws ERR_ARGUMENT_CAST when it can't.
 */
private fun fromJs(value: Any?, type: KType, what: String): Any? {
  fun fail(): Nothing =
      throw CodedException(
          "ERR_ARGUMENT_CAST", "$what: cannot convert ${value?.javaClass?.simpleName} to $type", null)
  if (value == null) return if (type.isMarkedNullable) null else fail()
  return when (val classifier = type.classifier) {
    Int::class -> (value as? Number)?.toInt() ?: fail()
    Long::class -> (value as? Number)?.toLong() ?: fail()
    Double::class -> (value as? Number)?.toDouble() ?: fail()
    Float::class -> (value as? Number)?.toFloat() ?: fail()
    Map::class -> {
      val valueType = type.arguments.getOrNull(1)?.type
      (value as? Map<*, *>)?.entries?.associate { (k, v) ->
        k to (if (valueType == null) v else fromJs(v, valueType, "$what[$k]"))
      } ?: fail()
    }
    List::class -> {
      val itemType = type.arguments.getOrNull(0)?.type
      (value as? List<*>)?.mapIndexed { i, v -> if (itemType == null) v else fromJs(v, itemType, "$what[$i]") }
          ?: fail()
    }
    is KClass<*> -> if (classifier.isInstance(value)) value else fail()
    else -> value
  }
}

/** A promise the caller waits on; settles once. */
private class SettlingPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile private var value: Any? = null
  @Volatile private var error: CodedException? = null

  override fun resolve(value: Any?) {
    if (settled.count == 0L) return
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled.count == 0L) return
    error = CodedException(code, message, cause)
    settled.countDown()
  }

  /** Waits up to ten seconds for the promise of [function] to settle. */
  fun await(function: String): Any? {
    if (!settled.await(10, TimeUnit.SECONDS)) {
      throw CodedException("ERR_PROMISE_TIMEOUT", "$function did not settle its promise", null)
    }
    error?.let { throw it }
    return value
  }
}
