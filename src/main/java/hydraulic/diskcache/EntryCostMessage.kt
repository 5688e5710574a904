/*
 * Lazily formats one entry's age and build time in seconds, size in megabytes, and its computed
 * cost.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class EntryCostMessage(val entry: Path, val age: Double, val buildTime: Double, val size: Double, val cost: Double) : () -> String {
    override fun invoke() = "entry: ${entry.fileName} age: ${age}s buildTime: ${buildTime}s size: ${size}MB -> computed cost is $cost"
}
