package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

/**
 * Extends AutoCloseable, so an instance works with Kotlin's use block or Java try-with-resources.
 */
public interface DiskCache : AutoCloseable {

    /**
     * Opens this disk cache.
     * @param timeout maximum time to wait before giving up with a [TimeoutException].
     */
    @Throws(TimeoutException::class, CacheNoLongerFitsException::class)
    public fun open(timeout: Duration): LocalDiskCache

    /** Opens this disk cache with a timeout of five seconds. */
    public fun open(): LocalDiskCache = open(Duration.ofSeconds(5))

    public val opened: Boolean

    public override fun close()

    fun clean()

    /** Returns the entry for the given key, or null. */
    public fun lookup(key: String): OpenedEntry?

    public fun edit(key: String, reset: Boolean = false, block: Consumer<Path>): OpenedEntry

    public fun get(key: String, rerun: Boolean = false, block: Consumer<Path>): OpenedEntry


    public fun has(key: String): Boolean


    public fun size(key: String): Long?


    /**
     * Thrown when the cache exceeds its configured size limits.
     */
    public class CacheNoLongerFitsException(minRequired: Long, maxAllowed: Long, currentTotalSize: Long, usableSpace: Long) :
        Exception(
            "The disk cache is exceeding its size limits: " +
                    "configured to require at least ${SizeInBytes(minRequired)} free on disk (have ${SizeInBytes(usableSpace)}) and " +
                    "the cache is not allowed to get larger than ${SizeInBytes(maxAllowed)} (is currently ${SizeInBytes(currentTotalSize)})."
        )


    /**
     * Entries are AutoCloseable too, so each one returned by lookup, edit or get can be closed
     * once its directory is no longer needed.
     */
    public interface OpenedEntry : AutoCloseable {
        public val directory: Path

        public val hashedKey: String

        // Returns a Long, so sizes above the Int range fit.
        public fun getSizeInBytes(): Long
    }
}
