/*
 * Copies a collection into an array by walking its iterator, so the result matches what was
 * actually iterated even if the reported size was wrong. The array grows by about half when
 * elements remain after it fills, and is trimmed when fewer arrive. The second overload fills the
 * caller's array when it is large enough, otherwise it allocates one with the same component type.
 */
package collections

private val EMPTY = arrayOfNulls<Any?>(0)

internal fun Collection<*>.toArray(): Array<Any?> {
    val size = size
    // An empty collection always returns the shared zero-length array rather than a new one.
    if (size == 0) return EMPTY
    val it = iterator()
    if (!it.hasNext()) return EMPTY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // check if growing needed
            val newSize = (i * 3 + 1).ushr(1)
            if (newSize > i) {
                result = result.copyOf(newSize)
            } else {
                // too big already
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            }
        } else {
            if (!it.hasNext()) {
                // The iterator ended before the array filled, so the array is trimmed to the i
                // elements actually read.
                return result.copyOf(i)
            }
        }
    }
}

internal fun Collection<*>.toArray(array: Array<Any?>): Array<Any?> {
    val size = size
    if (size == 0) {
        // Following the java.util.Collection.toArray contract, a null written after the last
        // element marks the end for the caller.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // Reflection keeps the runtime component type of the given array, so callers can cast the
    // result back.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // check if growing needed
            val newSize = (i * 3 + 1).ushr(1)
            if (newSize > i) {
                result = result.copyOf(newSize)
            } else {
                // too big already
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            }
        } else {
            if (!it.hasNext()) {
                // A copy made by growing or allocating is trimmed; the caller's own array instead
                // gets a null terminator after the i elements.
                if (result !== array) return result.copyOf(i)
                array[i] = null
                return array
            }
        }
    }
}
