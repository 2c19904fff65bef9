/*
 * Wraps a distance that must be finite and non-negative; NaN, infinities and negatives throw.
 */
package fr.renteto.domain

@JvmInline
value class Kilometers(val value: Double) {
    init {
        require(value.isFinite() && value >= 0)
    }
}
