/*
 * Lazily builds a warning that a path could not be made writable before trashing continues.
 */
package hydraulic.diskcache

import java.nio.file.Path

internal class UnwritablePathMessage(val path: Path) : () -> String {
    override fun invoke(): String {
        return "Unable to make path '$path' writable. This could have been caused by file corruption. Trying to trash dirs anyway."
    }
}
