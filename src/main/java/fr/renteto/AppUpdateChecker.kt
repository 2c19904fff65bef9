/*
 * Fetches a JSON update manifest over HTTP, parses it, and checks the application id, the download
 * URL's host and path, and the digest format. It returns an AppUpdate only when the offered
 * version code is higher than the installed one. A failed check throws an exception rather than
 * returning null.
 */
package fr.renteto

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val UPDATE_MANIFEST_URL = "https://carnet.example/app-version.json"

/**
 * Reads the installed version code from longVersionCode on API 28 (P) and later, and from the
 * deprecated int field on older versions.
 */
fun currentInstalledVersionCode(context: Context): Int {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode.toInt()
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode
    }
}

/**
 * Malformed JSON or a missing key makes JSONObject throw, and a foreign applicationId fails the
 * require, so no AppUpdate is built from either.
 */
fun parseAvailableUpdate(manifest: String, currentVersionCode: Int): AppUpdate? {
    val json = JSONObject(manifest)
    require(json.getString("applicationId") == "fr.renteto") {
        "Identifiant d'application inattendu"
    }
    return validateAvailableUpdate(
        versionCode = json.getInt("versionCode"),
        versionName = json.getString("versionName"),
        apkUrl = json.getString("apk"),
        sha256 = json.getString("sha256"),
        currentVersionCode = currentVersionCode,
    )
}

fun validateAvailableUpdate(
    versionCode: Int,
    versionName: String,
    apkUrl: String,
    sha256: String,
    currentVersionCode: Int,
): AppUpdate? {
    // URI parsing throws on a malformed apk URL before any check runs.
    val downloadUri = URI(apkUrl)
    require(downloadUri.scheme == "https" && downloadUri.host == "carnet.example") {
        "Adresse de mise à jour non autorisée"
    }
    // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected.
    require(sha256.matches(Regex("[0-9a-f]{64}"))) { "Empreinte de mise à jour invalide" }
    // The file name must embed versionName, so a manifest whose URL disagrees with its stated
    // version is refused.
    require(downloadUri.path == "/Carnet-Kilometrique-Camille-v$versionName.apk") {
        "Nom de fichier de mise à jour inattendu"
    }
    // With currentVersionCode 12, versionCode 12 yields null and 13 yields the update.
    return AppUpdate(versionCode, versionName, apkUrl, sha256)
        .takeIf { it.versionCode > currentVersionCode }
}

/**
 * Runs the blocking connection on the IO dispatcher, with timeouts given in milliseconds.
 */
suspend fun findAvailableUpdate(currentVersionCode: Int, manifestUrl: String = UPDATE_MANIFEST_URL): AppUpdate? = withContext(Dispatchers.IO) {
    val connection = URL(manifestUrl).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        // A non-2xx status throws IllegalStateException before the body is read.
        check(connection.responseCode in 200..299) { "Manifeste indisponible" }
        val manifest = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        parseAvailableUpdate(manifest, currentVersionCode)
    } finally {
        // Runs even when reading or validation throws.
        connection.disconnect()
    }
}
