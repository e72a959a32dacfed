// Stand-in for the host app's script runtime (io.dcloud.uts): script arrays, maps and numbers.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    /**
     * Uses Kotlin equality, so an array holding the Int 1 does not include 1.0, unlike script
     * arrays, where they are the same number.
     */
    fun includes(item: Any?): Boolean = contains(item)

    fun filter(predicate: (item: T, index: Number) -> Boolean): UTSArray<T> =
        UTSArray<T>().also { out -> forEachIndexed { i, item -> if (predicate(item, i)) out.add(item) } }

    operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> {
        put(key, value)
        return this
    }
}

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(splitToSequence(separator)) }

/** Script numbers: one kind of number, so a whole result stays an Int and 1280 / 1080 is 1.185… */
private fun num(d: Double): Number = if (d == kotlin.math.floor(d) && kotlin.math.abs(d) <= Int.MAX_VALUE) d.toInt() else d

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
operator fun Number.inc(): Number = num(toDouble() + 1)
operator fun Number.plus(other: Number): Number = num(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = num(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = num(toDouble() * other.toDouble())
operator fun Number.rem(other: Number): Number = num(toDouble() % other.toDouble())
operator fun Number.div(other: Number): Number = num(toDouble() / other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean = a?.toDouble() == b?.toDouble()

object Math {
    fun floor(x: Number): Number = num(kotlin.math.floor(x.toDouble()))
    // With no arguments, minOf and maxOf throw NoSuchElementException here, where script Math.min
    // gives Infinity and Math.max gives -Infinity.
    fun min(vararg values: Number): Number = num(values.minOf { it.toDouble() })
    fun max(vararg values: Number): Number = num(values.maxOf { it.toDouble() })
}
