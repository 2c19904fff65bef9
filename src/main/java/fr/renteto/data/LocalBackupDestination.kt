/*
 * Stores backups as JSON files in a "backups" folder under app storage, listing and deleting them
 * and resolving names only inside that folder.
 */
package fr.renteto.data

import android.content.Context
import java.io.File

class LocalBackupDestination(context: Context) : BackupDestination {
    /**
     * The folder is created when the destination is built.
     */
    private val directory = File(context.filesDir, "backups").apply { mkdirs() }

    override fun listFiles(): List<File> = directory.listFiles()
        ?.filter { it.isFile && it.extension == "json" }
        .orEmpty()

    override fun file(id: String): File {
        // Only lowercase letters, digits and hyphens followed by ".json" are accepted.
        require(id.matches(Regex("[a-z0-9-]+\\.json"))) { "Nom de sauvegarde invalide." }
        return File(directory, id).also {
            // Also rejects any path that resolves outside the folder.
            require(it.parentFile?.canonicalFile == directory.canonicalFile)
        }
    }

    override fun delete(file: File): Boolean = file.delete()
}
