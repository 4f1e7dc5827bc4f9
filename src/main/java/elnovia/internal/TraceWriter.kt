/*
 * Records a trace into growable lists and turns it into a Trace with close. Scope entries write a
 * key slot plus a -1 placeholder whose index is pushed on stack, and exitScope fills it with the
 * current slot count, the scope's exclusive end. alloc takes a writer from a shared cache when one
 * is there, and recycle clears a writer and returns it to that cache while it holds fewer than
 * 100.
 */
package elnovia.internal

import androidx.compose.runtime.RememberObserver
import fleet.fastutil.ints.IntArrayList
import fleet.fastutil.ints.pop
import fleet.fastutil.ints.toArray

class TraceWriter(initialCapacity: Int) {
  private val slots = IntArrayList(initialCapacity)
  private val objects = ArrayList<Any?>(initialCapacity)
  private val destroyables: IntArrayList = IntArrayList(initialCapacity)

  private val stack = IntArrayList(initialCapacity)

  fun recycle() {
    if (cache.size < 100) {
      slots.clear()
      objects.clear()
      destroyables.clear()
      stack.clear()
      cache.add(this)
    }
  }

  fun childrenCount() = objects.size

  private fun checkThread() {}

  fun enterIntScope(key: Int) {
    enterScope(SlotKind.makeSlot(key, 0))
  }

  fun enterKeyScope(key: Any) {
    val keyIndex = objects.size
    objects.add(key)
    enterScope(SlotKind.makeSlot(keyIndex, 1))
  }

  private fun enterScope(keySlot: Int) {
    checkThread()
    slots.add(keySlot)
    stack.add(slots.size)
    slots.add(-1)
  }

  fun exitScope() {
    checkThread()
    val ret = stack.pop()
    // Example: from empty, enterIntScope then id gives three slots with the placeholder at index
    // 1; exitScope stores 3 there, so the body is [2, 3).
    slots[ret] = slots.size
  }

  fun id(id: Int) {
    checkThread()
    slots.add(SlotKind.makeSlot(id, 3))
  }

  fun child(child: Any) {
    checkThread()
    val childIndex = objects.size
    if (child is RememberObserver) {
      destroyables.add(childIndex)
    }
    objects.add(child)
    slots.add(SlotKind.makeSlot(childIndex, 2))
  }

  fun close(): Trace {
    return Trace(slots.toArray(), objects.toTypedArray(), destroyables.toArray())
  }

  fun balance(b: Int) {
    require(b >= 0 && balance() >= b) { "TraceWriter was already corrupted? $b : ${balance()}" }
    // Closes open scopes until only b remain, filling each end innermost first.
    while (balance() > b) {
      exitScope()
    }
    require(balance() == b)
  }

  fun balance(): Int = stack.size

  companion object {
    fun alloc() = if (cache.isEmpty()) TraceWriter(100) else cache.removeLast()
    private val cache = ArrayList<TraceWriter>()
  }
}
