/*
 * Enumerates the backup kinds, automatic, manual and before-restore, each with a short fileLabel.
 */
package fr.renteto.data

enum class BackupKind(val fileLabel: String) {
    AUTOMATIC("auto"),
    MANUAL("manuel"),
    BEFORE_RESTORE("avant-restauration"),
}
