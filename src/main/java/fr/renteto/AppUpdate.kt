/*
 * Describes an offered release: its version code and name, the APK download URL and its SHA-256
 * digest.
 */
package fr.renteto

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)
