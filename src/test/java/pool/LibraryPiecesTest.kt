/*
 * Checks a bounded object pool and the collections toArray helpers. One pool of capacity 2 is
 * taken through release, recycle and acquire to check the order in which objects come back. The
 * toArray checks use collections whose reported size disagrees with their iterator.
 */
package pool

import collections.toArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryPiecesTest {
    @Test
    fun poolHandsBackTheLastReleasedAndRefusesDuplicatesAndOverflow() {
        val pool = SimplePool<StringBuilder>(2)
        assertNull(pool.acquire())
        val (a, b, c) = List(3) { StringBuilder() }
        assertTrue(pool.release(a))
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertTrue(pool.release(b))
        // With two held, a third release returns false instead of throwing, and c stays out.
        assertFalse(pool.release(c))
        // recycle returns nothing and drops c while the pool is full, so the next acquire still
        // gives b.
        pool.recycle(c)
        assertSame(b, pool.acquire())
        // One slot is free now, so c goes on top and comes back before a.
        pool.recycle(c)
        assertSame(c, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
        assertThrows(IllegalArgumentException::class.java) { SimplePool<Any>(0) }
    }

    /** A collection whose size is [claimed], whatever its iterator yields. */
    private class Lying(private val items: List<String>, private val claimed: Int) : AbstractCollection<String>() {
        override val size get() = claimed
        override fun iterator() = items.iterator()
    }

    @Test
    fun toArrayFollowsTheIteratorNotTheReportedSize() {
        assertEquals(0, Lying(emptyList(), 0).toArray().size)
        assertArrayEquals(arrayOf("a", "b"), Lying(listOf("a", "b"), 2).toArray())
        // The claimed size is 1 but three items come out, so the array grows to three.
        assertArrayEquals(arrayOf("a", "b", "c"), Lying(listOf("a", "b", "c"), 1).toArray())
        assertArrayEquals(arrayOf("a"), Lying(listOf("a"), 3).toArray())

        val larger = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(larger, Lying(listOf("a", "b"), 2).toArray(larger))
        // A target that is large enough is filled in place and returned. The slot after the last
        // element becomes null, and later slots keep their old values.
        assertArrayEquals(arrayOf("a", "b", null, "x"), larger)
        val smaller = arrayOfNulls<String>(1) as Array<Any?>
        val grown = Lying(listOf("a", "b"), 2).toArray(smaller)
        assertArrayEquals(arrayOf("a", "b"), grown)
        // The grown array keeps the passed array's String component type.
        assertEquals(String::class.java, grown.javaClass.componentType)
        val empty = arrayOf<Any?>("x", "y")
        Lying(emptyList(), 0).toArray(empty)
        assertArrayEquals(arrayOf(null, "y"), empty)
    }
}
