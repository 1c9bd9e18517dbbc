/*
 * Fixed-capacity stack of reusable objects: acquire pops the newest stored item or returns null
 * when empty. recycle drops instances once full, while release throws on a duplicate reference and
 * returns false when full.
 */
package pool

class SimplePool<T : Any>(maxPoolSize: Int) {
    val items: Array<Any?>
    var size: Int = 0
    fun acquire(): T? {
        if (size > 0) {
            val index = size - 1
            val instance = items[index] as T
            // Clearing the slot stops the array holding a reference to the handed-out instance.
            items[index] = null
            --size
            return instance
        } else {
            return null
        }
    }

    fun recycle(instance: T) {
        if (size < items.size) {
            items[size] = instance
            ++size
        }

    }

    fun release(instance: T): Boolean {
        for(i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size < items.size) {
            items[size] = instance
            ++size
            return true
        } else {
            return false
        }
    }

    constructor() : this(256)

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        this.items = arrayOfNulls(maxPoolSize)
    }

}
