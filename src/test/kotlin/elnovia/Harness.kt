/*
 * Provides test helpers. Run starts a tree over an ExampleQueue, and its update drains that queue
 * before updating the tree. Observer records remember and forget events under its name.
 * loggedErrors collects the messages logged while a block runs.
 */
package elnovia

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.RememberObserver
import elnovia.example.ExampleQueue
import elnovia.internal.Bindings
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** A tree started as a caller starts one, with the example's queue. */
class Run(bindings: CompositionLocalMap = Bindings.Empty, content: ElnoviaContext.() -> Unit) {
  val queue = ExampleQueue()
  val tree = elnovia(bindings, queue, content)

  fun update() {
    // Draining first makes the work queued by state writes run before tree.update.
    queue.drain()
    tree.update()
  }
}

/** A RememberObserver that writes what happens to it into [events]. */
class Observer(private val name: String, private val events: MutableList<String>) : RememberObserver {
  override fun onRemembered() { events += "remembered $name" }
  override fun onForgotten() { events += "forgotten $name" }
  override fun onAbandoned() {}
}

/** The messages of the errors logged while [block] runs. */
fun loggedErrors(block: () -> Unit): List<String> {
  val messages = mutableListOf<String>()
  val handler = object : Handler() {
    override fun publish(record: LogRecord) { messages += record.message }
    override fun flush() {}
    override fun close() {}
  }
  // The logger named "" is the root, so records passed up from any logger reach this handler. The
  // finally removes the handler even when block throws.
  val root = Logger.getLogger("")
  root.addHandler(handler)
  try {
    block()
  } finally {
    root.removeHandler(handler)
  }
  return messages
}
