/*
 * Lazily builds text saying an older cache entry file becomes the layout's metadata file.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class CacheEntryFileSizeConversionMessage(val path: Path, val cache: LocalDiskCache) : () -> String {
    override fun invoke() = "Older cache entry file $path being converted into ${cache.layout.metadataFileName}"
}
