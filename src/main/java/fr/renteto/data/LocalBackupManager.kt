package fr.renteto.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("TooManyFunctions")
class LocalBackupManager(
    context: Context,
    private val dao: CarnetDao,
    private val destination: BackupDestination = LocalBackupDestination(context)
) {
    private val preferences = context.getSharedPreferences("local_backup", Context.MODE_PRIVATE)

    suspend fun createManual(): BackupInfo = create(BackupKind.MANUAL)

    suspend fun createAutomaticIfDue(now: Instant = Instant.now()): BackupInfo? = withContext(Dispatchers.IO) {
        val lastGeneratedAt = preferences.getLong(KEY_LAST_AUTOMATIC, 0L)
        // Zero means no automatic backup yet. If the clock goes back, the duration is negative and
        // nothing runs until the interval passes from the stored time.
        if (lastGeneratedAt <= 0L || Duration.between(Instant.ofEpochMilli(lastGeneratedAt), now) >= AUTOMATIC_INTERVAL) {
            create(BackupKind.AUTOMATIC, now).also {
                // The timestamp is stored only after create succeeds, so a failed attempt is
                // retried on the next call.
                preferences.edit().putLong(KEY_LAST_AUTOMATIC, now.toEpochMilli()).apply()
            }
        } else {
            null
        }
    }

    suspend fun list(): List<BackupInfo> = withContext(Dispatchers.IO) {
        destination.listFiles().mapNotNull { file -> runCatching { file.readInfo() }.getOrNull() }
            .sortedByDescending(BackupInfo::createdAt)
    }

    suspend fun restore(id: String): BackupInfo = withContext(Dispatchers.IO) {
        val file = destination.file(id)
        require(file.isFile) { "La sauvegarde n'existe plus." }
        // The backup is decoded and checked before anything is written, so a damaged file fails
        // here without creating a safety backup or touching the database.
        val backup = file.decodeAndValidate()
        // Une sauvegarde est créée juste avant le remplacement.
        create(BackupKind.BEFORE_RESTORE)
        dao.replaceAll(backup.snapshot)
        backup.info
    }

    private suspend fun create(kind: BackupKind, now: Instant = Instant.now()): BackupInfo = withContext(Dispatchers.IO) {
        val snapshot = dao.snapshot()
        validateSnapshotForBackup(snapshot)
        val bytes = snapshot.toJson().toString().toByteArray(Charsets.UTF_8)
        val itemCount = snapshot.itemCount()
        val backupJson = JSONObject()
            .put("formatVersion", 1)
            .put("databaseSchemaVersion", 9)
            .put("createdAt", now.toString())
            .put("kind", kind.name)
            .put("itemCount", itemCount)
            .put("sha256", bytes.sha256ForBackup())
            .put("payloadBase64", Base64.getEncoder().encodeToString(bytes))
        val fileName = "carnet-${kind.fileLabel}-${FILE_TIMESTAMP.format(now)}.json"
        val file = destination.file(fileName)
        // Two backups of the same kind in the same UTC millisecond get the same name, so the
        // second is refused rather than overwriting the first.
        require(!file.exists()) { "Une sauvegarde du même instant existe déjà." }
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(backupJson.toString().toByteArray(Charsets.UTF_8))
            // Flushing to disk before finishWrite ensures the rename never exposes a partly
            // written file.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
        // Pruning runs after the write, so the new backup counts toward the retention limit.
        prune(kind)
        BackupInfo(fileName, kind, now, file.length(), itemCount)
    }

    private fun prune(kind: BackupKind) {
        val retention = when (kind) {
            BackupKind.AUTOMATIC -> 7
            BackupKind.MANUAL -> 10
            BackupKind.BEFORE_RESTORE -> 5
        }
        // Files that fail readInfo are skipped here and are never deleted.
        destination.listFiles()
            .mapNotNull { file -> runCatching { file to file.readInfo() }.getOrNull() }
            .filter { (_, info) -> info.kind == kind }
            .sortedByDescending { (_, info) -> info.createdAt }
            .drop(retention)
            .forEach { (file, _) -> destination.delete(file) }
    }

    private fun File.readInfo(): BackupInfo {
        // The limit is 20 MiB (20 × 1024 × 1024 bytes). An empty file is rejected.
        require(length() in 1L..20_971_520L) { "Taille de sauvegarde invalide." }
        val json = JSONObject(readText(Charsets.UTF_8))
        require(json.getInt("formatVersion") == 1) { "Format de sauvegarde incompatible." }
        require(json.getInt("databaseSchemaVersion") in 7..9) { "Version de base incompatible." }
        return BackupInfo(
            id = name,
            kind = BackupKind.valueOf(json.getString("kind")),
            createdAt = Instant.parse(json.getString("createdAt")),
            sizeBytes = length(),
            itemCount = json.getInt("itemCount")
        )
    }

    private fun File.decodeAndValidate(): DecodedBackup {
        val info = readInfo()
        val json = JSONObject(readText(Charsets.UTF_8))
        val bytes = runCatching { Base64.getDecoder().decode(json.getString("payloadBase64")) }
            .getOrElse { throw IllegalArgumentException("Contenu de sauvegarde illisible.") }
        require(bytes.size <= 20_971_520L) { "Sauvegarde trop volumineuse." }
        require(bytes.sha256ForBackup() == json.getString("sha256")) { "La sauvegarde est endommagée." }
        val snapshot = snapshotFromJson(JSONObject(String(bytes, Charsets.UTF_8)))
        validateSnapshotForBackup(snapshot)
        // This catches a payload that passes the checksum but does not match the item count in the
        // header.
        require(snapshot.itemCount() == info.itemCount) { "Le contenu de la sauvegarde est incomplet." }
        return DecodedBackup(info, snapshot)
    }

    private data class DecodedBackup(val info: BackupInfo, val snapshot: CarnetSnapshot)

    companion object {
        private const val KEY_LAST_AUTOMATIC = "last_automatic_epoch_millis"
        private val FILE_TIMESTAMP: DateTimeFormatter = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
            .withZone(ZoneId.of("UTC"))
    }
}
