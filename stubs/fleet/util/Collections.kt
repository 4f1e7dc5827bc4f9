// Stand-in for the fleet.util collections that the code imports, handing on to the JDK's classes.
package fleet.util

typealias BitSet = java.util.BitSet

typealias PriorityQueue<T> = java.util.PriorityQueue<T>
