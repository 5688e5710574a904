/*
 * Keeps one directory per key under root, each with a metadata file holding its byte size and
 * build time. open takes an exclusive file lock on root/lock and then runs fit. fit moves the
 * cheapest entries that are not held open into root/trash until the size limit and the free-disk
 * minimum are both met. lookup, edit and get hand out Entry handles, which refresh the metadata
 * file's modification time (used as the last access time) and pin their directory in inUse until
 * closed.
 */
package hydraulic.diskcache

import hydraulic.diskcache.DiskCache.CacheNoLongerFitsException
import hydraulic.diskcache.DiskCache.OpenedEntry
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.LinkedList
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import java.util.logging.Logger
import kotlin.io.path.*
import kotlin.jvm.internal.Ref

/**
 * A [DiskCache] of directories under [root], one for each key, that one owner at a time locks through root/lock.
 */
public class LocalDiskCache(
    public val root: Path,
    public val configuration: Configuration = Configuration(),
    public val layout: Layout = Layout()
) : DiskCache {
    /**
     * Defaults are 10 GiB (10 shl 30 = 10,737,418,240 bytes) of cache and 100 MiB of free disk
     * space.
     */
    public class Configuration(val maxSize: Long = 10L shl 30, val minFreeDiskSpace: Long = 100L shl 20)

    public class Layout(val metadataFileName: String = "metadata")

    public class EntryMetadata(val sizeInBytes: Long, val timeTakenToBuildSeconds: Double?)

    public enum class SizeStatus { OK, CACHE_TOO_BIG, DISK_TOO_FULL }

    private val logger = Logger.getLogger(LocalDiskCache::class.java.name)
    /**
     * Set only once tryLock succeeds; the lock is valid while its channel is open, so close()
     * closing the channel is what makes opened false.
     */
    private var lock: FileLock? = null
    /**
     * Directories of open Entry handles, which fit never trashes; a directory appears once for
     * each open handle.
     */
    private val inUse = mutableListOf<Path>()

    override val opened: Boolean get() = lock?.isValid == true

    @Throws(TimeoutException::class, CacheNoLongerFitsException::class)
    override fun open(timeout: Duration): LocalDiskCache {
        root.createDirectories()
        val channel = RandomAccessFile(root.resolve("lock").toFile(), "rw").channel
        val deadline = System.nanoTime() + timeout.toNanos()
        while (true) {
            // tryLock returns null when another process holds the lock, and
            // OverlappingFileLockException means this JVM already holds it, for example through
            // another instance on the same root; both keep polling every 50 ms until the deadline.
            val taken = try { channel.tryLock() } catch (e: OverlappingFileLockException) { null }
            if (taken != null) {
                lock = taken
                break
            }
            if (System.nanoTime() > deadline) {
                channel.close()
                throw TimeoutException("Disk cache $root stayed locked for $timeout")
            }
            Thread.sleep(50)
        }
        // Trashing runs before the check, so open fails only if the cache still does not fit after
        // every closed entry was considered; the lock is released before throwing.
        val (total, usable) = fit()
        if (status(total, usable) != SizeStatus.OK) {
            close()
            throw CacheNoLongerFitsException(configuration.minFreeDiskSpace, configuration.maxSize, total, usable)
        }
        return this
    }

    override fun close() {
        lock?.channel()?.close()
    }

    override fun clean() {
        fit()
    }

    private fun fit(): Pair<Long, Long> {
        val scanned = scan()
        val total = scanned.values.sumOf { it.sizeInBytes }
        val usable = root.fileStore().usableSpace
        val status = status(total, usable)
        if (status == SizeStatus.OK) return total to usable
        val now = System.currentTimeMillis()
        // Cost rises with build time and falls with age and size, and the lowest goes first: a
        // 1000-byte entry (about 0.00095 MiB) built instantly and 3600 s old scores 1/(3601 ×
        // 1.00095) ≈ 0.00028, but about 0.999 if accessed now. The +1 terms keep the divisor
        // non-zero.
        val cheapestFirst = (scanned - inUse).map { (entry, metadata) ->
            val age = (now - getLastAccessTime(entry).toEpochMilli()) / 1000.0
            val buildTime = metadata.timeTakenToBuildSeconds ?: 0.0
            val size = metadata.sizeInBytes / 1048576.0
            val cost = (buildTime + 1) / ((age + 1) * (size + 1))
            logger.fine(EntryCostMessage(entry, age, buildTime, size, cost))
            Triple(entry to metadata, metadata.sizeInBytes, "cost %.2f".format(cost)) to cost
        }.sortedBy { it.second }
        val toDelete = LinkedList<Triple<Pair<Path, EntryMetadata?>, Long, String>>()
        val collectedSize = Ref.LongRef()
        for ((item, _) in cheapestFirst) {
            // Each chosen entry is counted as both shrinking the total and freeing disk by its
            // size; if no prefix of candidates fits, all of them are trashed.
            if (status(total - collectedSize.element, usable + collectedSize.element) == SizeStatus.OK) break
            toDelete.add(item)
            collectedSize.element += item.second
        }
        logger.info(TrashToFreeUpDiskSpaceMessage(toDelete, status, collectedSize, this))
        toDelete.forEach { trash(it.first.first) }
        // Removing the whole trash directory also clears anything left there by earlier runs.
        root.resolve("trash").toFile().deleteRecursively()
        return total - collectedSize.element to root.fileStore().usableSpace
    }

    override fun lookup(key: String): OpenedEntry? = entry(key).takeIf { it.isDirectory() }?.let { Entry(it) }

    override fun edit(key: String, reset: Boolean, block: Consumer<Path>): OpenedEntry {
        val entry = entry(key)
        if (reset) entry.toFile().deleteRecursively()
        entry.createDirectories()
        val start = System.nanoTime()
        block.accept(entry)
        writeMetadata(entry, (System.nanoTime() - start) / 1e9)
        return Entry(entry)
    }

    /**
     * Without rerun an existing entry is returned as is; otherwise, or when it is missing, the
     * block runs in an emptied directory.
     */
    override fun get(key: String, rerun: Boolean, block: Consumer<Path>): OpenedEntry =
        (if (rerun) null else lookup(key)) ?: edit(key, true, block)

    override fun has(key: String): Boolean = entry(key).isDirectory()

    /**
     * Unlike lookup this opens no Entry, so it neither touches the access time nor pins the entry,
     * though it may write missing metadata.
     */
    override fun size(key: String): Long? = entry(key).takeIf { it.isDirectory() }?.let { metadata(it).sizeInBytes }

    public fun getLastAccessTime(entry: Path): Instant = entry.resolve(layout.metadataFileName).getLastModifiedTime().toInstant()

    /**
     * Kotlin's toByteArray encodes in UTF-8; the name is 64 lowercase hex characters, so it cannot
     * match "trash" or "lock".
     */
    private fun entry(key: String) = root.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray())))

    private fun scan() = root.listDirectoryEntries()
        .filter { it.isDirectory() && it.name != "trash" }
        .associateWith { metadata(it, CacheFileSizeConversionMessage(it, this)) }

    /**
     * Cache size is checked first, so a cache that is too big on a too-full disk reports
     * CACHE_TOO_BIG.
     */
    private fun status(total: Long, usable: Long) = when {
        total > configuration.maxSize -> SizeStatus.CACHE_TOO_BIG
        usable < configuration.minFreeDiskSpace -> SizeStatus.DISK_TOO_FULL
        else -> SizeStatus.OK
    }

    private fun metadata(entry: Path, conversion: () -> String = CacheEntryFileSizeConversionMessage(entry, this)): EntryMetadata {
        val file = entry.resolve(layout.metadataFileName)
        if (file.notExists()) {
            logger.info(conversion)
            writeMetadata(entry, null)
        }
        val (size, seconds) = file.readText().split(" ")
        return EntryMetadata(size.toLong(), seconds.toDoubleOrNull())
    }

    private fun writeMetadata(entry: Path, seconds: Double?) {
        val file = entry.resolve(layout.metadataFileName)
        val size = entry.toFile().walk().filter { it.isFile && it.toPath() != file }.sumOf { it.length() }
        file.writeText("$size ${seconds ?: ""}")
    }

    private fun trash(entry: Path) {
        entry.toFile().walk().forEach { if (!it.setWritable(true)) logger.warning(UnwritablePathMessage(it.toPath())) }
        try {
            entry.moveTo(root.resolve("trash").createDirectories().resolve(entry.name))
        } catch (e: NoSuchFileException) {
            logger.info(PathNotFoundMessage(kotlin.io.NoSuchFileException(entry.toFile())))
        }
    }

    private inner class Entry(override val directory: Path) : OpenedEntry {
        init {
            metadata(directory)
            directory.resolve(layout.metadataFileName).toFile().setLastModified(System.currentTimeMillis())
            inUse.add(directory)
        }

        override val hashedKey: String get() = directory.name

        override fun getSizeInBytes(): Long = metadata(directory).sizeInBytes

        override fun close() {
            // Removes one occurrence, so a directory opened twice stays pinned until both handles
            // are closed.
            inUse.remove(directory)
        }
    }
}
