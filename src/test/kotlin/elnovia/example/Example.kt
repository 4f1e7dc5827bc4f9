/*
 * Shows a caller's setup. ExampleQueue keeps updates in a deque and runs them first in, first out;
 * it loops until the deque is empty, so updates queued while draining also run. main starts a tree
 * over the queue, writes state, drains, updates and then destroys the tree.
 */
package elnovia.example

import androidx.compose.runtime.mutableStateOf
import elnovia.DrainableUpdateQueue
import elnovia.elnovia
import elnovia.impl.lambdaCell
import elnovia.lambda
import elnovia.storage

/** The caller's queue: runs queued updates in order until none is left. */
class ExampleQueue : DrainableUpdateQueue {
  private val updates = ArrayDeque<() -> Unit>()

  override fun enqueue(update: () -> Unit) {
    updates.addLast(update)
  }

  fun drain() {
    while (updates.isNotEmpty()) updates.removeFirst()()
  }

  override fun withDrainedUpdates(block: () -> Unit) {
    drain()
    block()
    drain()
  }
}

fun main() {
  val queue = ExampleQueue()
  val name = mutableStateOf("world")
  val count = mutableStateOf(1)
  val ran = mutableListOf<String>()

  val tree = elnovia(drainableUpdateQueue = queue) {
    val totals = storage<Int>()
    lambda {
      ran += "greeting"
      println("hello, ${name.value}")
    }
    val doubled = lambdaCell {
      ran += "doubled"
      count.value * 2
    }
    lambda {
      ran += "total"
      totals.value = (totals.value ?: 0) + 1
      println("doubled count: ${doubled.value} (total run ${totals.value} times)")
    }
  }
  println("first pass ran: $ran")

  ran.clear()
  // Only count is written, so the doubled cell and the lambda reading it are the ones whose reads
  // changed; greeting reads only name.
  count.value = 5
  queue.drain()
  tree.update()
  println("after count = 5, re-ran: $ran")

  tree.destroy()
}
