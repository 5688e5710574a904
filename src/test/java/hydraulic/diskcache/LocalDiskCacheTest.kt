/*
 * Runs each test against a fresh temporary root and opens the cache through cache(). put writes a
 * 1000-byte file and backdates the metadata file's modification time so the entry looks ageSeconds
 * old.
 */
package hydraulic.diskcache

import hydraulic.diskcache.LocalDiskCache.Configuration
import java.time.Duration
import java.util.concurrent.TimeoutException
import kotlin.io.path.*
import kotlin.test.*

class LocalDiskCacheTest {
    private val root = createTempDirectory()

    @AfterTest
    fun delete() { root.toFile().deleteRecursively() }

    private fun cache(configuration: Configuration = Configuration()) = LocalDiskCache(root, configuration).open()

    private fun LocalDiskCache.put(key: String, ageSeconds: Long = 0) = edit(key) { it.resolve("f").writeBytes(ByteArray(1000)) }
        .also { it.directory.resolve("metadata").toFile().setLastModified(System.currentTimeMillis() - ageSeconds * 1000) }

    @Test
    fun getRunsItsBlockOnceUnlessRerun() = cache().use { cache ->
        var runs = 0
        // The first get runs the block and stores 3 bytes; the second finds the entry and skips
        // the block.
        repeat(2) { assertEquals(3, cache.get("k") { runs++; it.resolve("f").writeText("abc") }.getSizeInBytes()) }
        cache.get("k", rerun = true) { runs++ }
        assertEquals(2, runs)
        // rerun emptied the directory and the block wrote nothing, so the size is 0 after two runs
        // in total.
        assertEquals(0, cache.size("k"))
    }

    @Test
    fun editKeepsFilesUnlessReset() = cache().use { cache ->
        cache.put("k")
        assertEquals(1000, cache.edit("k") {}.getSizeInBytes())
        assertEquals(0, cache.edit("k", reset = true) {}.getSizeInBytes())
    }

    @Test
    fun missingKey() = cache().use { cache ->
        assertNull(cache.lookup("k"))
        assertFalse(cache.has("k"))
        assertNull(cache.size("k"))
    }

    @Test
    fun lockIsExclusiveUntilClosed() {
        val first = cache()
        // A second instance in this JVM hits OverlappingFileLockException, which open treats as a
        // held lock until the 100 ms run out.
        assertFailsWith<TimeoutException> { LocalDiskCache(root).open(Duration.ofMillis(100)) }
        first.close()
        assertTrue(cache().opened)
    }

    @Test
    fun entryWithoutMetadataIsConverted() = cache().use { cache ->
        cache.put("k").directory.resolve("metadata").deleteExisting()
        assertEquals(1000, cache.lookup("k")!!.getSizeInBytes())
    }

    @Test
    fun cleanTrashesLeastUsedClosedEntriesUntilTheCacheFits() = cache(Configuration(2500, 0)).use { cache ->
        cache.put("old", 3600).close()
        cache.put("oldest but open", 7200)
        cache.put("new").close()
        cache.clean()
        assertEquals(listOf(false, true, true), listOf("old", "oldest but open", "new").map { cache.has(it) })
    }

    @Test
    fun openTrashesAndFailsWhenTheDiskStaysTooFull() {
        cache().use { it.put("k").close() }
        // No disk has Long.MAX_VALUE bytes free, so open trashes every closed entry and still
        // throws.
        assertFailsWith<DiskCache.CacheNoLongerFitsException> { cache(Configuration(minFreeDiskSpace = Long.MAX_VALUE)) }
        assertFalse(LocalDiskCache(root).has("k"))
    }
}
