// Stand-in for fleet's collection helpers, handing on to the JDK's classes.
package fleet.util

typealias BitSet = java.util.BitSet

typealias PriorityQueue<T> = java.util.PriorityQueue<T>
