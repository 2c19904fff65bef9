/*
 * Renders a value as one quoted CSV cell: line breaks become spaces, a leading =, +, -, @ or tab
 * gets an apostrophe prefix, and inner quotes are doubled.
 */
package fr.renteto

fun safeCsvCell(value: Any): String {
    val text = value.toString().replace("\r", " ").replace("\n", " ")
    val neutralized = if (text.firstOrNull() in setOf('=', '+', '-', '@', '\t')) "'$text" else text
    return "\"${neutralized.replace("\"", "\"\"")}\""
}
