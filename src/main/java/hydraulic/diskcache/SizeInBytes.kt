package hydraulic.diskcache

import java.util.Locale
import kotlin.math.pow

/**
 * A byte count, written out for people to read.
 */
internal class SizeInBytes(private val bytes: Long) {
    override fun toString(): String {
        if (bytes < 1024) return "$bytes bytes"
        val powerOf1024 = minOf(4, (63 - bytes.countLeadingZeroBits()) / 10)
        return "%.1f %cB".format(Locale.ROOT, bytes / 1024.0.pow(powerOf1024), " KMGT"[powerOf1024])
    }
}
