/*
 * Lazily builds a report of cache entries being trashed, with one bullet line per entry, under a
 * header giving the total cleared and the limit involved.
 */
package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines

import java.nio.file.Path
import java.util.Date
import java.util.LinkedList

import kotlin.jvm.internal.Ref

/**
 * Each element is ((path, optional metadata), size in bytes, per-entry reason). collectedSize is
 * read at invoke time, so the header shows its value then.
 */
internal class TrashToFreeUpDiskSpaceMessage(
    val toDelete: LinkedList<Triple<Pair<Path, LocalDiskCache.EntryMetadata?>, Long, String>>,
    private val reason: LocalDiskCache.SizeStatus,
    val collectedSize: Ref.LongRef,
    val cache: LocalDiskCache
) :
    () -> String {
    override fun invoke(): String {
        // In this lambda, reason is the element's string and shadows the constructor's SizeStatus.
        // Missing metadata or build time prints "no build time info".
        val entries = toDelete
            .joinToLines { (entry, size, reason) ->
                "• ${entry.first.fileName} $reason [${SizeInBytes(size)}] " +
                        "last access @ ${Date(cache.getLastAccessTime(entry.first).toEpochMilli())}" +
                        if (entry.second?.timeTakenToBuildSeconds != null) {
                            ", took ${entry.second?.timeTakenToBuildSeconds}s to build"
                        } else {
                            ", no build time info"
                        }
            }

        // Only CACHE_TOO_BIG cites maxSize; every other status cites minFreeDiskSpace.
        return if (reason == LocalDiskCache.SizeStatus.CACHE_TOO_BIG) {
            "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to shrink cache below limit (${SizeInBytes(cache.configuration.maxSize)}):" +
                    "\n$entries"
        } else {
            "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to increase available disk space above limit (${SizeInBytes(cache.configuration.minFreeDiskSpace)}):" +
                    "\n$entries"

        }
    }
}
