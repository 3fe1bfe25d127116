// A plain stand-in for Expo modules core (Expo's React host), which can't run here; it holds only the
// members this app calls, plus the host's "JavaScript side" that tests and the example use.
package expo.modules

import android.app.Activity
import android.content.Context

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

/** Builds the app's React host. */
object ExpoReactHostFactory {
  /** A host running the Expo modules of [packages] with [context]'s application context. */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
      ExpoReactHost(context.applicationContext, packages)
}

/** The stand-in host: creates the Expo modules of [packages] and lets callers play JavaScript. */
private class ExpoReactHost(
    private val context: Context,
    private val packages: List<ReactPackage>,
) : ReactHost {

  /** A created module and its listeners; [listenerCount] is guarded by the instance's lock. */
  private class Loaded(val module: Module, val definition: ModuleDefinitionData) {
    val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()
    var listenerCount = 0
    @Volatile var observing = false
  }

  private val lock = Any()
  @Volatile private var modules: Map<String, Loaded> = emptyMap()
  @Volatile private var appContext: AppContext? = null
  @Volatile private var activity: Activity? = null

  override fun start() {
    synchronized(lock) {
      if (appContext != null) return
      val ctx = AppContext(context).also { it.currentActivity = activity }
      val created = LinkedHashMap<String, Loaded>()
      for (cls in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.moduleClasses }) {
        val module = cls.getDeclaredConstructor().newInstance()
        module.boundContext = ctx
        val loaded = Loaded(module, module.definition())
        module.eventSink = { name, body ->
          if (loaded.observing) loaded.listeners[name]?.forEach { it(body) }
        }
        created[loaded.definition.name] = loaded
      }
      appContext = ctx
      modules = created
      created.values.forEach { it.definition.onCreate?.invoke() }
    }
  }

  override fun destroy() {
    synchronized(lock) {
      val old = modules
      modules = emptyMap()
      appContext?.reactContext = null
      appContext = null
      for (loaded in old.values) {
        loaded.observing = false
        loaded.module.eventSink = null
        loaded.definition.onDestroy?.invoke()
      }
    }
  }

  override fun onHostResume(activity: Activity) {
    this.activity = activity
    appContext?.currentActivity = activity
  }

  override fun onHostDestroy(activity: Activity) {
    if (this.activity !== activity) return
    this.activity = null
    appContext?.currentActivity = null
  }

  override fun onBackPressed(): Boolean = false

  override val moduleNames: List<String>
    get() = modules.keys.toList()

  override fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val fn = loaded(module).definition.functions[function]
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module has no function $function", null)
    return try {
      fn.call(args.toList())
    } catch (e: CodedException) {
      throw e
    } catch (e: Exception) {
      throw CodedException("ERR_UNEXPECTED", e.message ?: e.javaClass.name, e)
    }
  }

  override fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val loaded = loaded(module)
    if (event !in loaded.definition.events) {
      throw CodedException("ERR_UNKNOWN_EVENT", "$module has no event $event", null)
    }
    val first: Boolean
    synchronized(loaded) {
      loaded.listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
      first = loaded.listenerCount++ == 0
      if (first) loaded.observing = true
    }
    // Outside the lock: the hook may send an event from here or meet another thread's send.
    if (first) loaded.definition.onStartObserving?.invoke()
  }

  override fun removeListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val loaded = modules[module] ?: return
    val last: Boolean
    synchronized(loaded) {
      if (loaded.listeners[event]?.remove(listener) != true) return
      last = --loaded.listenerCount == 0
      if (last) loaded.observing = false
    }
    if (last) loaded.definition.onStopObserving?.invoke()
  }

  private fun loaded(module: String): Loaded =
      modules[module]
          ?: throw CodedException(
              "ERR_MODULE_NOT_FOUND",
              if (appContext == null) "the host is not started" else "no module $module",
              null)
}
