/*
 * Replays a Trace by matching scope keys, ids and children in the order a caller asks for them.
 * cur, scopeStart and scopeEnd mark the position inside the current scope, and stack keeps each
 * parent's scopeStart so exitScope can restore it. Scope lookups search the whole current scope
 * from cur, wrapping around, and mark matched headers in visited so a duplicate key matches the
 * next unvisited copy. When no scope matches, nowhereCount counts nested levels, and until
 * matching exits bring it back to zero, reads return NULL_ID or null.
 */
package elnovia.internal

import fleet.fastutil.ints.IntArrayList
import fleet.fastutil.ints.pop
import fleet.util.BitSet

class TraceReader(val slots: IntArray, val objects: Array<Any?>) {
  /**
   * Marks object indices handed out by child, so callers can tell which recorded children were
   * read.
   */
  val usedChildren: BitSet = BitSet(objects.size)
  private val visited = BitSet(slots.size)
  private val stack = IntArrayList()
  private var scopeStart: Int = 0
  private var scopeEnd: Int = slots.size
  private var cur = 0

  private var nowhereCount = 0


  private inline fun enterScope(p: (Int) -> Boolean) {
    // if we aren't anywhere, just push down the nowhere stack and don't mutate anything else
    if (nowhereCount > 0) {
      nowhereCount += 1
      return
    }
    scanScope(slots, cur, scopeStart, scopeEnd) { index, slot ->
      if (!visited[index] && p(slot)) {
        stack.add(scopeStart)
        visited[index] = true
        cur = index + 2
        scopeStart = index + 2
        scopeEnd = slots[index + 1]
        return
      }
    }
    // if we couldn't enter a scope, we're nowhere now
    nowhereCount++
  }

  fun enterIntScope(key: Int) {
    val target = SlotKind.makeSlot(key, 0)
    if (nowhereCount > 0) {
      nowhereCount += 1
    } else {
      scanScope(slots, cur, scopeStart, scopeEnd) { index, slot ->
        if (!visited[index] && slot == target) {
          stack.add(scopeStart)
          visited[index] = true
          cur = index + 2
          scopeStart = index + 2
          scopeEnd = slots[index + 1]
          return
        }
      }
      nowhereCount++
    }
  }

  fun exitScope() {
    if (nowhereCount > 0) {
      nowhereCount -= 1
      return
    }
    val scopeStart = stack.pop()
    // The parent's end sits in the slot just before its body; a saved start of 0 means the root,
    // which ends at slots.size.
    val scopeEnd = if (scopeStart == 0) slots.size else slots[scopeStart - 1]
    val prevCur = this@TraceReader.scopeStart - 2
    // Resumes in the parent right after the scope being left: scopeStart - 2 is its key slot, and
    // skip jumps to its stored end.
    val newCur = skip(slots, slots[prevCur], prevCur)
    this.scopeStart = scopeStart
    this.scopeEnd = scopeEnd
    this.cur = newCur
  }

  fun enterKeyScope(key: Any) {
    if (nowhereCount > 0) {
      nowhereCount += 1
    } else {
      scanScope(slots, cur, scopeStart, scopeEnd) { index, slot ->
        if (!visited[index] && SlotKind.kind(slot) == 1 && objects[SlotKind.value(slot)] == key) {
          stack.add(scopeStart)
          visited[index] = true
          cur = index + 2
          scopeStart = index + 2
          scopeEnd = slots[index + 1]
          return
        }
      }
      nowhereCount++
    }
  }

  fun id(): Int {
    if (nowhereCount > 0 || cur >= scopeEnd) { return NULL_ID }
    val slot = slots[cur]
    // Consumes the slot whatever its kind, so a mismatch still advances past it, skipping a whole
    // scope if one is there.
    cur = skip(slots, slot, cur)
    return if (SlotKind.kind(slot) == 3) {
      SlotKind.value(slot)
    } else {
      NULL_ID
    }
  }

  fun child(): Any? {
    if (nowhereCount > 0 || cur >= scopeEnd) { return null }
    val slot = slots[cur]
    return when (SlotKind.kind(slot)) {
      2 -> {
        cur = skip(slots, slot, cur)
        val childIndex = SlotKind.value(slot)
        usedChildren[childIndex] = true
        objects[childIndex]
      }
      else -> null
    }
  }
}
