/*
 * Packs a slot into one Int: makeSlot(5, 2) is 22, whose kind is 2 and whose value is 5.
 */
package elnovia.internal

/**
 * A trace slot: the kind in the low two bits (0 int-key scope, 1 object-key scope, 2 child, 3 id),
 * the value above them.
 */
object SlotKind {
  fun makeSlot(value: Int, kind: Int): Int = (value shl 2) or kind

  fun kind(slot: Int): Int = slot and 3

  fun value(slot: Int): Int = slot shr 2
}
