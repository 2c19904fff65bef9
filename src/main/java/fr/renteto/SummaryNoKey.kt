/*
 * A function that ignores its argument and always returns null.
 */
package fr.renteto

internal val SummaryNoKey: (Any?) -> Nothing? = { null }
