/*
 * Lazily builds text saying an older cache file is converted into the metadata file.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class CacheFileSizeConversionMessage(val path: Path, val cache: LocalDiskCache) : () -> String {
    override fun invoke() = "Older cache file $path being converted into ${cache.layout.metadataFileName}"
}
