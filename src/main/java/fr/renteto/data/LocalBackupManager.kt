/*
 * Creates, lists, prunes and restores JSON backups of the whole database snapshot read from
 * CarnetDao. Each backup file wraps the UTF-8 snapshot JSON as Base64, alongside its SHA-256 hex
 * digest, format and schema versions, creation instant, kind and item count. Files are written
 * through AtomicFile into a BackupDestination. Automatic backups are throttled by a last-run time
 * kept in shared preferences, and every successful creation prunes older files of the same kind
 * down to a per-kind limit. Restoring checks the header, the digest, the item count and the
 * reference rules, then backs up the current data before replacing it through the DAO.
 */
package fr.renteto.data

import android.content.Context
import android.util.AtomicFile
import fr.renteto.domain.validateVisitRule
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dao supplies snapshots for writing and receives restored data; the destination decides where
 * backup files live and defaults to a LocalBackupDestination built from the same context.
 */
@Suppress("TooManyFunctions")
class LocalBackupManager(
    context: Context,
    private val dao: CarnetDao,
    private val destination: BackupDestination = LocalBackupDestination(context)
) {
    /**
     * In this class the preferences file only holds the time of the last automatic backup.
     */
    private val preferences = context.getSharedPreferences("local_backup", Context.MODE_PRIVATE)

    /**
     * Manual backups are pruned to MANUAL_BACKUP_LIMIT (10) newest files after each creation.
     */
    suspend fun createManual(): BackupInfo = create(BackupKind.MANUAL)

    /**
     * Returns null when not due. A stored value of 0 means never run, so the first call always
     * creates a backup. Example: last run at 08:00, now 07:59 the next day gives 23h59 < 24h, so
     * null; at 08:00 the duration equals 24h and `>=` makes it due. If the clock moved backwards
     * the duration is negative and nothing runs until 24h past the stored time.
     */
    suspend fun createAutomaticIfDue(now: Instant = Instant.now()): BackupInfo? = withContext(Dispatchers.IO) {
        val lastGeneratedAt = preferences.getLong(KEY_LAST_AUTOMATIC, 0L)
        if (lastGeneratedAt <= 0L || Duration.between(Instant.ofEpochMilli(lastGeneratedAt), now) >= AUTOMATIC_INTERVAL) {
            create(BackupKind.AUTOMATIC, now).also {
                // Recorded only after create returns, so a failed backup leaves the next call due
                // again.
                preferences.edit().putLong(KEY_LAST_AUTOMATIC, now.toEpochMilli()).apply()
            }
        } else {
            null
        }
    }

    /**
     * Files whose header cannot be read (bad size, JSON, version, kind or instant) are silently
     * left out instead of failing the whole list; results are newest first.
     */
    suspend fun list(): List<BackupInfo> = withContext(Dispatchers.IO) {
        destination.listFiles().mapNotNull { file -> runCatching { file.readInfo() }.getOrNull() }
            .sortedByDescending(BackupInfo::createdAt)
    }

    /**
     * The id is a file name as returned in BackupInfo.id.
     */
    suspend fun restore(id: String): BackupInfo = withContext(Dispatchers.IO) {
        val file = destination.file(id)
        require(file.isFile) { "La sauvegarde n'existe plus." }
        // Decoding and validation come first, so a damaged file throws before any safety backup is
        // written or data is touched.
        val backup = file.decodeAndValidate()
        // Une sauvegarde est créée juste avant le remplacement.
        create(BackupKind.BEFORE_RESTORE)
        dao.replaceAll(backup.snapshot)
        // Returns the restored backup's info, not that of the safety backup just made.
        backup.info
    }

    /**
     * All work runs on the IO dispatcher; the now parameter drives both the stored createdAt and
     * the file name.
     */
    private suspend fun create(kind: BackupKind, now: Instant = Instant.now()): BackupInfo = withContext(Dispatchers.IO) {
        val snapshot = dao.snapshot()
        // Invalid current data is refused with IllegalArgumentException, so no backup that would
        // later fail restore validation is written.
        validateSnapshotForBackup(snapshot)
        // The digest and Base64 both use these exact bytes, so decodeAndValidate can hash the
        // decoded payload and compare it directly.
        val bytes = snapshot.toJson().toString().toByteArray(Charsets.UTF_8)
        // Stored in the header so restore can detect a payload that parses but lost rows.
        val itemCount = snapshot.itemCount()
        val backupJson = JSONObject()
            .put("formatVersion", BACKUP_FORMAT_VERSION)
            .put("databaseSchemaVersion", DATABASE_SCHEMA_VERSION)
            .put("createdAt", now.toString())
            .put("kind", kind.name)
            .put("itemCount", itemCount)
            .put("sha256", bytes.sha256ForBackup())
            .put("payloadBase64", Base64.getEncoder().encodeToString(bytes))
        // The UTC timestamp has millisecond resolution, so two backups of the same kind created in
        // the same millisecond get the same name.
        val fileName = "carnet-${kind.fileLabel}-${FILE_TIMESTAMP.format(now)}.json"
        val file = destination.file(fileName)
        // Existing files are never overwritten; a name collision fails the backup instead.
        require(!file.exists()) { "Une sauvegarde du même instant existe déjà." }
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(backupJson.toString().toByteArray(Charsets.UTF_8))
            // Forces the written bytes to storage before finishWrite commits the file under its
            // final name.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            // Discards the partial write so no truncated backup is left under the final name; the
            // error is then rethrown to the caller.
            atomicFile.failWrite(output)
            throw error
        }
        // Pruning runs after the new file is committed, so it counts toward the limit and the
        // oldest of that kind goes first.
        prune(kind)
        BackupInfo(fileName, kind, now, file.length(), itemCount)
    }

    /**
     * Example: with 8 readable automatic files and a limit of 7, the newest 7 are kept and the
     * oldest is deleted. Files of other kinds and files whose header fails readInfo are never
     * deleted here.
     */
    private fun prune(kind: BackupKind) {
        val retention = when (kind) {
            BackupKind.AUTOMATIC -> AUTOMATIC_BACKUP_LIMIT
            BackupKind.MANUAL -> MANUAL_BACKUP_LIMIT
            BackupKind.BEFORE_RESTORE -> SAFETY_BACKUP_LIMIT
        }
        destination.listFiles()
            .mapNotNull { file -> runCatching { file to file.readInfo() }.getOrNull() }
            .filter { (_, info) -> info.kind == kind }
            .sortedByDescending { (_, info) -> info.createdAt }
            .drop(retention)
            .forEach { (file, _) -> destination.delete(file) }
    }

    /**
     * Reads only the header fields and throws IllegalArgumentException, a JSONException or a parse
     * error on any mismatch. list and prune swallow these; decodeAndValidate lets them propagate
     * to restore.
     */
    private fun File.readInfo(): BackupInfo {
        // The size is checked before readText, so files of 0 bytes or over 20 MiB are never loaded
        // into memory.
        require(length() in 1L..MAX_BACKUP_BYTES) { "Taille de sauvegarde invalide." }
        val json = JSONObject(readText(Charsets.UTF_8))
        require(json.getInt("formatVersion") == BACKUP_FORMAT_VERSION) { "Format de sauvegarde incompatible." }
        // Accepts schema versions from 7 up to the current DATABASE_SCHEMA_VERSION.
        require(json.getInt("databaseSchemaVersion") in 7..DATABASE_SCHEMA_VERSION) { "Version de base incompatible." }
        // valueOf throws for an unknown kind name, and Instant.parse throws for a malformed
        // createdAt.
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
        // The file is read a second time here because readInfo keeps only the parsed header.
        val json = JSONObject(readText(Charsets.UTF_8))
        // Malformed Base64 or a missing key is reported as IllegalArgumentException with a
        // readable message.
        val bytes = runCatching { Base64.getDecoder().decode(json.getString("payloadBase64")) }
            .getOrElse { throw IllegalArgumentException("Contenu de sauvegarde illisible.") }
        require(bytes.size <= MAX_BACKUP_BYTES) { "Sauvegarde trop volumineuse." }
        // The hex comparison is exact and case-sensitive, matching the lowercase output of
        // sha256ForBackup.
        require(bytes.sha256ForBackup() == json.getString("sha256")) { "La sauvegarde est endommagée." }
        val snapshot = snapshotFromJson(JSONObject(String(bytes, Charsets.UTF_8)))
        validateSnapshotForBackup(snapshot)
        // Counts rows after parsing, so dropped rows are caught even when the digest matches.
        require(snapshot.itemCount() == info.itemCount) { "Le contenu de la sauvegarde est incomplet." }
        return DecodedBackup(info, snapshot)
    }

    /**
     * Pairs the header with the parsed snapshot so restore can return the info after replacing
     * data.
     */
    private data class DecodedBackup(val info: BackupInfo, val snapshot: CarnetSnapshot)

    companion object {
        private const val KEY_LAST_AUTOMATIC = "last_automatic_epoch_millis"
        /**
         * Fixed UTC and Locale.ROOT keep file names independent of the device time zone and locale
         * digits.
         */
        private val FILE_TIMESTAMP: DateTimeFormatter = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
            .withZone(ZoneId.of("UTC"))
    }
}

/**
 * readInfo accepts only this exact value.
 */
private const val BACKUP_FORMAT_VERSION = 1

/**
 * Written into each new backup, and the upper bound of schema versions readInfo accepts.
 */
private const val DATABASE_SCHEMA_VERSION = 9

/**
 * Per-kind retention counts used by prune.
 */
private const val MANUAL_BACKUP_LIMIT = 10

private const val AUTOMATIC_BACKUP_LIMIT = 7

private const val SAFETY_BACKUP_LIMIT = 5

/**
 * Minimum gap between automatic backups, compared inclusively in createAutomaticIfDue.
 */
private val AUTOMATIC_INTERVAL: Duration = Duration.ofHours(24)

/**
 * 20 × 1024 × 1024 = 20,971,520 bytes; caps both the file length and the decoded payload.
 */
private const val MAX_BACKUP_BYTES = 20L * 1024 * 1024

/**
 * Total rows across all nine tables. Example: 1 + 1 + 2 + 5 + 1 + 10 + 30 + 12 + 4 = 66 items.
 */
internal fun CarnetSnapshot.itemCount(): Int =
    settings.size +
        homeAddresses.size +
        employers.size +
        clients.size +
        vehicles.size +
        travelDays.size +
        travelLegs.size +
        allowances.size +
        recurringVisits.size

/**
 * One array per table; the keys must match those read by snapshotFromJson. this@toJson is needed
 * because inside apply `this` is the JSONArray.
 */
private fun CarnetSnapshot.toJson(): JSONObject = JSONObject()
    .put("settings", JSONArray().apply { this@toJson.settings.forEach { put(it.toJson()) } })
    .put("homeAddresses", JSONArray().apply { this@toJson.homeAddresses.forEach { put(it.toJson()) } })
    .put("employers", JSONArray().apply { this@toJson.employers.forEach { put(it.toJson()) } })
    .put("clients", JSONArray().apply { this@toJson.clients.forEach { put(it.toJson()) } })
    .put("vehicles", JSONArray().apply { this@toJson.vehicles.forEach { put(it.toJson()) } })
    .put("travelDays", JSONArray().apply { this@toJson.travelDays.forEach { put(it.toJson()) } })
    .put("travelLegs", JSONArray().apply { this@toJson.travelLegs.forEach { put(it.toJson()) } })
    .put("allowances", JSONArray().apply { this@toJson.allowances.forEach { put(it.toJson()) } })
    .put("recurringVisits", JSONArray().apply { this@toJson.recurringVisits.forEach { put(it.toJson()) } })

private fun AppSettingsEntity.toJson(): JSONObject = JSONObject().put("id", id).put("homeAddress", homeAddress)
/**
 * Nullable coordinates go through putNullable so they read back as null via nullableDouble.
 */
private fun HomeAddressEntity.toJson(): JSONObject = JSONObject().put("id", id).put("effectiveFrom", effectiveFrom).put("address", address).putNullable("longitude", longitude).putNullable("latitude", latitude)
private fun EmployerEntity.toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("active", active)
private fun ClientEntity.toJson(): JSONObject = JSONObject().put("id", id).put("employerId", employerId).put("name", name).put("address", address).putNullable("longitude", longitude).putNullable("latitude", latitude).put("active", active)
private fun VehicleEntity.toJson(): JSONObject = JSONObject().put("id", id).put("label", label).put("category", category).put("fiscalPower", fiscalPower).put("active", active).put("effectiveFrom", effectiveFrom).put("calculationId", calculationId)
private fun TravelDayEntity.toJson(): JSONObject = JSONObject().put("id", id).put("date", date).put("employerId", employerId).put("vehicleId", vehicleId).put("departure", departure).put("departureAddress", departureAddress).put("destination", destination).put("destinationAddress", destinationAddress).put("reason", reason).put("calculatedKilometers", calculatedKilometers).put("declaredKilometers", declaredKilometers).putNullable("adjustmentReason", adjustmentReason).put("tollsInCents", tollsInCents).put("parkingInCents", parkingInCents).put("closed", closed).put("version", version).put("createdAt", createdAt)
private fun TravelLegEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("travelDayId", travelDayId)
    .put("position", position)
    .putNullable("clientId", clientId)
    .putNullable("employerId", employerId)
    .put("departure", departure)
    .put("departureAddress", departureAddress)
    .put("destination", destination)
    .put("destinationAddress", destinationAddress)
    .put("reason", reason)
    .put("calculatedKilometers", calculatedKilometers)
    .put("declaredKilometers", declaredKilometers)
    .putNullable("adjustmentReason", adjustmentReason)
    .putNullable("visitOccurrenceId", visitOccurrenceId)
    .putNullable("visitTime", visitTime)
    .putNullable("visitDurationMinutes", visitDurationMinutes)
    .put("viaHomeBefore", viaHomeBefore)
/**
 * includedInTaxableNet keeps its three states: true, false, or JSON null.
 */
private fun MonthlyAllowanceEntity.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("employerId", employerId)
        .put("month", month)
        .put("amountInCents", amountInCents)
        .putNullable("includedInTaxableNet", includedInTaxableNet)

private fun RecurringVisitEntity.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("clientId", clientId)
    .put("vehicleId", vehicleId)
    .put("startDate", startDate)
    .putNullable("endDate", endDate)
    .put("frequency", frequency)
    .put("interval", interval)
    .put("weekdays", weekdays)
    .put("times", times)
    .put("durationMinutes", durationMinutes)
    .put("excluded", excluded)
    .putNullable("stoppedFrom", stoppedFrom)

// Stores JSONObject.NULL so the key stays present when the value is null.
private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * isNull is true both for a JSON null and for a missing key, so absent fields also read back as
 * null.
 */
private fun JSONObject.nullableString(name: String): String? =
    if (isNull(name)) null else getString(name)

private fun JSONObject.nullableDouble(name: String): Double? =
    if (isNull(name)) null else getDouble(name)

private fun JSONObject.nullableBoolean(name: String): Boolean? =
    if (isNull(name)) null else getBoolean(name)

/**
 * recurringVisits is optional and becomes an empty list when the array is absent. Every other
 * array is required: getJSONArray throws JSONException when it is missing, and each getter throws
 * on a missing or mistyped required field.
 */
internal fun snapshotFromJson(json: JSONObject): CarnetSnapshot = CarnetSnapshot(
    recurringVisits = (json.optJSONArray("recurringVisits") ?: JSONArray()).objects().map {
        RecurringVisitEntity(
            id = it.getString("id"),
            clientId = it.getString("clientId"),
            vehicleId = it.getString("vehicleId"),
            startDate = it.getString("startDate"),
            endDate = it.nullableString("endDate"),
            frequency = it.getString("frequency"),
            interval = it.getInt("interval"),
            weekdays = it.getString("weekdays"),
            times = it.getString("times"),
            durationMinutes = it.getInt("durationMinutes"),
            excluded = it.getString("excluded"),
            stoppedFrom = it.nullableString("stoppedFrom"),
        )
    },
    settings = json.getJSONArray("settings").objects().map {
        AppSettingsEntity(it.getString("id"), it.getString("homeAddress"))
    },
    homeAddresses = json.getJSONArray("homeAddresses").objects().map {
        HomeAddressEntity(
            id = it.getString("id"),
            effectiveFrom = it.getString("effectiveFrom"),
            address = it.getString("address"),
            longitude = it.nullableDouble("longitude"),
            latitude = it.nullableDouble("latitude"),
        )
    },
    employers = json.getJSONArray("employers").objects().map {
        EmployerEntity(it.getString("id"), it.getString("name"), it.getBoolean("active"))
    },
    clients = json.getJSONArray("clients").objects().map {
        ClientEntity(
            id = it.getString("id"),
            employerId = it.getString("employerId"),
            name = it.getString("name"),
            address = it.getString("address"),
            longitude = it.nullableDouble("longitude"),
            latitude = it.nullableDouble("latitude"),
            active = it.getBoolean("active"),
        )
    },
    vehicles = json.getJSONArray("vehicles").objects().map {
        VehicleEntity(
            id = it.getString("id"),
            label = it.getString("label"),
            category = it.getString("category"),
            fiscalPower = it.getInt("fiscalPower"),
            active = it.getBoolean("active"),
            effectiveFrom = it.optString("effectiveFrom", "1900-01-01"),
            calculationId = it.nullableString("calculationId"),
        )
    },
    travelDays = json.getJSONArray("travelDays").objects().map {
        TravelDayEntity(
            id = it.getString("id"),
            date = it.getString("date"),
            employerId = it.getString("employerId"),
            vehicleId = it.getString("vehicleId"),
            departure = it.getString("departure"),
            departureAddress = it.getString("departureAddress"),
            destination = it.getString("destination"),
            destinationAddress = it.getString("destinationAddress"),
            reason = it.getString("reason"),
            calculatedKilometers = it.getDouble("calculatedKilometers"),
            declaredKilometers = it.getDouble("declaredKilometers"),
            adjustmentReason = it.nullableString("adjustmentReason"),
            tollsInCents = it.getLong("tollsInCents"),
            parkingInCents = it.getLong("parkingInCents"),
            closed = it.getBoolean("closed"),
            version = it.getInt("version"),
            createdAt = it.getString("createdAt"),
        )
    },
    travelLegs = json.getJSONArray("travelLegs").objects().map {
        TravelLegEntity(
            id = it.getString("id"),
            travelDayId = it.getString("travelDayId"),
            position = it.getInt("position"),
            clientId = it.nullableString("clientId"),
            employerId = it.nullableString("employerId"),
            departure = it.getString("departure"),
            departureAddress = it.getString("departureAddress"),
            destination = it.getString("destination"),
            destinationAddress = it.getString("destinationAddress"),
            reason = it.getString("reason"),
            calculatedKilometers = it.getDouble("calculatedKilometers"),
            declaredKilometers = it.getDouble("declaredKilometers"),
            adjustmentReason = it.nullableString("adjustmentReason"),
            visitOccurrenceId = it.nullableString("visitOccurrenceId"),
            visitTime = it.nullableString("visitTime"),
            visitDurationMinutes = if (it.isNull("visitDurationMinutes")) null else it.getInt("visitDurationMinutes"),
            viaHomeBefore = it.optBoolean("viaHomeBefore", false),
        )
    },
    allowances = json.getJSONArray("allowances").objects().map {
        MonthlyAllowanceEntity(
            id = it.getString("id"),
            employerId = it.getString("employerId"),
            month = it.getString("month"),
            amountInCents = it.getLong("amountInCents"),
            includedInTaxableNet = it.nullableBoolean("includedInTaxableNet"),
        )
    },
)

/**
 * getJSONObject throws if any element is not an object, which rejects the whole snapshot.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * Used both before writing and after decoding. Each rule fails with IllegalArgumentException, and
 * only some of them carry a message. Ids must be unique within each table, and every foreign id
 * must point to a row in the same snapshot.
 */
fun validateSnapshotForBackup(snapshot: CarnetSnapshot) {
    require(snapshot.recurringVisits.distinctBy { it.id }.size == snapshot.recurringVisits.size)
    // Each visit's rule is checked by validateVisitRule, which may throw on its own.
    snapshot.recurringVisits.forEach { validateVisitRule(it.rule()) }
    require(
        snapshot.recurringVisits.all { visit ->
            snapshot.clients.any { it.id == visit.clientId } && snapshot.vehicles.any { it.id == visit.vehicleId }
        },
    ) { "Planification avec référence invalide." }
    require(snapshot.settings.distinctBy { it.id }.size == snapshot.settings.size)
    require(snapshot.homeAddresses.distinctBy { it.id }.size == snapshot.homeAddresses.size)
    require(snapshot.employers.distinctBy { it.id }.size == snapshot.employers.size)
    require(snapshot.clients.distinctBy { it.id }.size == snapshot.clients.size)
    // The date must be canonical ISO: a value that does not parse throws a parse exception, and
    // one that parses but prints differently fails the equality check.
    require(snapshot.vehicles.all { LocalDate.parse(it.effectiveFrom).toString() == it.effectiveFrom })
    require(snapshot.vehicles.distinctBy { it.id }.size == snapshot.vehicles.size)
    require(snapshot.travelDays.distinctBy { it.id }.size == snapshot.travelDays.size)
    require(snapshot.travelLegs.distinctBy { it.id }.size == snapshot.travelLegs.size)
    require(snapshot.allowances.distinctBy { it.id }.size == snapshot.allowances.size)
    // Hash sets make each membership check below constant time instead of scanning the lists.
    val employerIds = snapshot.employers.map { it.id }.toHashSet()
    val vehicleIds = snapshot.vehicles.map { it.id }.toHashSet()
    val clientIds = snapshot.clients.map { it.id }.toHashSet()
    val tripIds = snapshot.travelDays.map { it.id }.toHashSet()
    require(snapshot.clients.all { it.employerId in employerIds }) { "Client sans société valide." }
    require(snapshot.travelDays.all { it.employerId in employerIds && it.vehicleId in vehicleIds }) { "Tournée avec référence invalide." }
    // A leg needs an existing travel day, and its clientId may be null or must name an existing
    // client.
    require(snapshot.travelLegs.all { it.travelDayId in tripIds && (it.clientId == null || it.clientId in clientIds) }) { "Étape avec référence invalide." }
    require(snapshot.allowances.all { it.employerId in employerIds }) { "Indemnité sans société valide." }
    // Zero is allowed; only negative kilometres or allowance amounts are refused.
    require(
        snapshot.travelDays.all { it.declaredKilometers >= 0 && it.calculatedKilometers >= 0 } &&
            snapshot.travelLegs.all { it.declaredKilometers >= 0 && it.calculatedKilometers >= 0 } &&
            snapshot.allowances.all { it.amountInCents >= 0 },
    )
}

/**
 * Lowercase hex, two characters per byte, so a SHA-256 digest always gives 64 characters.
 */
fun ByteArray.sha256ForBackup(): String =
    MessageDigest.getInstance("SHA-256").digest(this)
        .joinToString(separator = "") { "%02x".format(it) }
