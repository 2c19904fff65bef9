/*
 * Abstracts the backup file store: resolve a file by id, list the files, delete one.
 */
package fr.renteto.data

import java.io.File

interface BackupDestination {
    fun file(id: String): File
    fun listFiles(): List<File>
    fun delete(file: File): Boolean
}
