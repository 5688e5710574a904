/*
 * Lazily formats a missing-path exception's message, raised while trashing cache paths, into
 * warning text.
 */
package hydraulic.diskcache

import kotlin.io.NoSuchFileException

internal class PathNotFoundMessage(private val e: NoSuchFileException) : () -> String {
    override fun invoke(): String {
        return "Path not found whilst trashing (probably already trashed in parallel): ${e.message}"
    }
}
