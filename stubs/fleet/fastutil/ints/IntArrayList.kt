// Stand-in for the int list in fleet.fastutil.ints: just the growable list of ints that the trace
// reader and writer use. fastutil's own IntArrayList has a member toArray() that would hide
// the toArray() extension below.
package fleet.fastutil.ints

class IntArrayList(initialCapacity: Int = 16) {
  internal var elements = IntArray(initialCapacity)
  var size: Int = 0
    internal set

  fun add(element: Int) {
    if (size == elements.size) elements = elements.copyOf(maxOf(4, size * 2))
    elements[size++] = element
  }

  /**
   * This returns nothing, while fastutil's set returns the element it replaced.
   */
  operator fun set(index: Int, element: Int) {
    if (index !in 0 until size) throw IndexOutOfBoundsException("$index !in [0, $size)")
    elements[index] = element
  }

  fun clear() {
    size = 0
  }
}

fun IntArrayList.pop(): Int {
  if (size == 0) throw NoSuchElementException("pop on an empty list")
  return elements[--size]
}

fun IntArrayList.toArray(): IntArray = elements.copyOf(size)
