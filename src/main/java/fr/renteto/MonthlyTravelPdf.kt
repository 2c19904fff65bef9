/*
 * Builds a monthly travel report as a PDF in the app cache and hands it to Android's share sheet
 * or print service. buildMonthlyReportData keeps only closed days and derives the month's days,
 * the legs grouped per day, the month and year totals, and a client directory.
 * createMonthlyTravelPdf lays that data out through PdfReportWriter and writes the document to a
 * file. shareMonthlyTravelPdf and printMonthlyTravelPdf both take the file returned by
 * createMonthlyTravelPdf, so that call must come first.
 */
package fr.renteto

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager

import androidx.core.content.FileProvider

import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Throws(IOException::class)
fun createMonthlyTravelPdf(
    context: Context,
    period: YearMonth,
    days: List<TravelDayEntity>,
    legs: List<TravelLegEntity>
): File {
    val report = buildMonthlyReportData(period, days, legs)
    val monthDays = report.monthDays
    val legsByDay = report.legsByDay
    val reportDir = File(context.cacheDir, "shared-reports").apply { mkdirs() }
    // The name is built from the YearMonth in its yyyy-MM text form, so generating the same month
    // again overwrites the earlier file.
    val file = File(reportDir, "etat-tournees-$period.pdf")
    val document = PdfDocument()
    val writer = PdfReportWriter(document, "État des tournées - ${periodLabel(period)}")

    writer.title("État mensuel des tournées")
    writer.text("Période : ${periodLabel(period)}")
    writer.text("Généré le ${LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
    writer.space(12f)
    writer.highlight("Total du mois", formatKm(report.monthTotalKilometers))
    writer.highlight("Cumul annuel ${period.year}", formatKm(report.yearTotalKilometers))
    writer.space(18f)

    writer.section("Tournées classées par date")
    if (monthDays.isEmpty()) {
        writer.text("Aucune tournée enregistrée pour ce mois.")
    } else {
        monthDays.forEach { day ->
            val dayLegs = legsByDay[day.id].orEmpty().sortedBy { it.position }
            // If a stored date is not an ISO yyyy-MM-dd string, parsing fails and the raw stored
            // text is printed instead.
            val date = runCatching {
                LocalDate.parse(day.date).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            }.getOrDefault(day.date)
            // With no legs the day's own endpoints are used; otherwise legs A→B and then a leg to
            // C flagged viaHomeBefore give "A -> B -> Domicile -> C".
            val route = if (dayLegs.isEmpty()) {
                "${day.departure} -> ${day.destination}"
            } else {
                "${dayLegs.first().departure} -> " + dayLegs.joinToString(" -> ") { leg ->
                    (if (leg.viaHomeBefore) "Domicile -> " else "") + leg.destination
                }
            }
            writer.trip(
                date,
                day.reason,
                formatKm(day.declaredKilometers),
                route
            )
        }
    }

    writer.space(18f)
    writer.section("Répertoire des clients et adresses")
    val directory = report.directory
    if (directory.isEmpty()) {
        writer.text("Aucun client visité pendant ce mois.")
    } else {
        directory.forEachIndexed { index, entry ->
            writer.directoryRow(index + 1, entry.destination, entry.destinationAddress)
        }
    }

    writer.finish()
    // The document is closed even when opening or writing the file fails, and the IOException
    // still reaches the caller.
    try {
        FileOutputStream(file).use { output -> document.writeTo(output) }
    } finally {
        document.close()
    }
    return file
}

fun buildMonthlyReportData(
    period: YearMonth,
    days: List<TravelDayEntity>,
    legs: List<TravelLegEntity>
): MonthlyReportData {
    // Only closed days count, for the listed days and for both totals.
    val closedDays = days.filter { it.closed }
    // The month is matched by string prefix, so this relies on dates stored as ISO text beginning
    // with the yyyy-MM form of the period.
    val monthDays = closedDays
        .filter { it.date.startsWith(period.toString()) }
        .sortedBy { it.date }
    // Legs are sorted by position here, so each day's list comes out in route order.
    val legsByDay = legs
        .groupBy { it.travelDayId }
        .mapValues { (_, dayLegs) -> dayLegs.sortedBy { it.position } }
    // One entry per client and address, ordered by client name.
    val directory = monthDays
        .flatMap { legsByDay[it.id].orEmpty() }
        .filter { it.clientId != null }
        .distinctBy { "${it.clientId}|${it.destinationAddress}" }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.destination })
    val monthTotal = monthDays.sumOf { it.declaredKilometers }
    // The year total covers every closed day of that year, including months after the reported
    // period.
    val yearTotal = closedDays
        .filter { it.date.startsWith("${period.year}-") }
        .sumOf { it.declaredKilometers }
    return MonthlyReportData(monthDays, legsByDay, monthTotal, yearTotal, directory)
}

fun shareMonthlyTravelPdf(context: Context, file: File) {
    val uri = reportUri(context, file)
    Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
        // The read grant and the ClipData let the app chosen in the chooser open the FileProvider
        // URI without storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newRawUri("Etat PDF", uri)
    }.also { intent ->
        context.startActivity(Intent.createChooser(intent, "Envoyer l'état PDF"))
    }
}

fun printMonthlyTravelPdf(context: Context, file: File) {
    // The file is passed through to the print framework as is, page by page, through
    // PdfFilePrintAdapter.
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    printManager.print(
        file.nameWithoutExtension,
        PdfFilePrintAdapter(file),
        PrintAttributes.Builder().build()
    )
}

/**
 * getUriForFile throws IllegalArgumentException if the file lies outside the paths configured for
 * this authority.
 */
private fun reportUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.files", file)

/**
 * The French month name gets a capital first letter and the year appended, so month 3 gives "Mars"
 * followed by the year.
 */
private fun periodLabel(period: YearMonth): String =
    period.month.getDisplayName(TextStyle.FULL, Locale.FRANCE).replaceFirstChar { char ->
        char.uppercase(Locale.ROOT)
    } + " ${period.year}"

/**
 * French locale gives a decimal comma and one decimal, so 12.34 becomes "12,3 km".
 */
fun formatKm(value: Double): String =
    String.format(Locale.FRANCE, "%.1f km", value)
