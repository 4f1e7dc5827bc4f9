/*
 * Holds a finished recording as a flat int array of slots plus a side array of objects, and walks
 * it. Each scope takes two slots, a key slot and the exclusive index where the scope ends, so its
 * body starts two slots later; child and id entries take one slot each. skip and scanScope use
 * this layout to step over whole scopes, and toString prints the nesting recursively.
 */
package elnovia.internal

class Trace(val slots: IntArray, val objects: Array<Any?>, val rememberObserverIndices: IntArray) {

  override fun toString(): String = buildString {
    pp(0, 0, slots.size)
  }

  fun StringBuilder.pp(start: Int, scopeStart: Int, scopeEnd: Int) {
    scanScope(slots, start, scopeStart, scopeEnd) { cur, slot ->
      append(" ")
      when (SlotKind.kind(slot)) {
        // scope with an int key
        0 -> {
          val key = SlotKind.value(slot)
          append("$key {")
          // slots[cur + 1] is the scope's stored end, so the recursion prints exactly that scope's
          // body.
          pp(cur + 2, cur + 2, slots[cur + 1])
          append(" }")
        }
        // scope with an object key
        1 -> {
          val key = objects[SlotKind.value(slot)]
          append("$key {")
          pp(cur + 2, cur + 2, slots[cur + 1])
          append(" }")
        }
        // child object
        2 -> {
          val child = objects[SlotKind.value(slot)]
          append("Object($child)")
        }
        // id
        3 -> {
          append("ID(${SlotKind.value(slot)})")
        }
        else -> error("unreachable")
      }

    }
  }
}

const val NULL_ID = -1


internal inline fun scanScope(slots: IntArray, start: Int, scopeStart: Int, scopeEnd: Int, f: (index: Int, slot: Int) -> Unit) {
  // Visits each top-level item from start to scopeEnd, then wraps to cover scopeStart up to start;
  // for scope [2, 10) and start 6 it visits the items at 6 through 9, then those from 2 up to 6.
  require(start in scopeStart..scopeEnd, { "$start !in [$scopeStart $scopeEnd)" })
  // once at start to end
  var cur = start
  while (cur < scopeEnd) {
    val slot = slots[cur]
    f(cur, slot)
    cur = skip(slots, slot, cur)
  }
  // then beginning to start
  cur = scopeStart
  while (cur < start) {
    val slot = slots[cur]
    f(cur, slot)
    cur = skip(slots, slot, cur)
  }
}

// scopes jump to their stored end, single slots advance by one
internal fun skip(slots: IntArray, slot: Int, slotIndex: Int) = when (SlotKind.kind(slot)) {
  0 -> slots[slotIndex + 1]
  1 -> slots[slotIndex + 1]
  3 -> slotIndex + 1
  2 -> slotIndex + 1
  else -> error("unreachable")
}




fun Trace.reader() = TraceReader(slots, objects)
