/*
 * Describes one backup by id, kind, creation instant, size in bytes and item count.
 */
package fr.renteto.data

import java.time.Instant

data class BackupInfo(val id: String, val kind: BackupKind, val createdAt: Instant, val sizeBytes: Long, val itemCount: Int)
