package hydraulic.kotlin.utils.text

/**
 * Joins the transformed items, one a line.
 */
public fun <T> Iterable<T>.joinToLines(transform: (T) -> CharSequence): String = joinToString("\n", transform = transform)
