// Stand-in for the framework runtime's number support (io.dcloud.uts), which no registry serves:
// numbers compare and combine by value (1 equals 1.0), whole numbers stay whole under + - *,
// and / divides truly. Also Math and Date.now().
package io.dcloud.uts

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

fun numberEquals(a: Number, b: Number): Boolean =
    if (a.isWhole() && b.isWhole()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isWhole() && other.isWhole()) whole(toLong() * other.toLong()) else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

object Math {
    fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())
    fun log10(x: Number): Number = kotlin.math.log10(x.toDouble())
    fun max(vararg values: Number): Number = values.reduce { a, b -> if (b > a) b else a }
}

object Date {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
}
