/*
 * Lays out a paginated report on an Android PdfDocument, drawing headings, wrapped text, highlight
 * bars, trip boxes and directory rows from top to bottom. A single cursor y tracks the vertical
 * position on the open page. Each drawing method first calls ensure with its block height, which
 * closes the page and opens a new one if the block would cross the bottom limit, then draws and
 * advances y. The constructor opens the first page, and finish must be called once at the end to
 * close the last page before the document is written.
 */
package fr.renteto

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

class PdfReportWriter(
    private val document: PdfDocument,
    private val reportTitle: String
) {
    companion object {
        /**
         * 595 by 842 is A4 in PostScript points, the unit PdfDocument pages use.
         */
        private const val PageWidth = 595
        private const val PageHeight = 842
        private const val Margin = 42f
        /**
         * 595 - 2 * 42 gives 511, the usable text width.
         */
        private const val ContentWidth = PageWidth - (Margin * 2)
    }

    private val regular = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(35, 52, 46)
        textSize = 10f
    }
    private val muted = Paint(regular).apply {
        color = Color.rgb(95, 112, 105)
        textSize = 9f
    }
    private val bold = Paint(regular).apply {
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val heading = Paint(bold).apply {
        textSize = 21f
        color = Color.rgb(31, 106, 80)
    }
    private val section = Paint(bold).apply {
        textSize = 14f
        color = Color.rgb(31, 106, 80)
    }

    /**
     * Becomes null after finish, so any drawing call made afterwards fails on the !! accesses.
     */
    private var page: PdfDocument.Page? = null
    /**
     * The cursor is the top of the next block to be drawn; drawText baselines are placed at fixed
     * offsets below it.
     */
    private var y = Margin
    private var pageNumber = 0

    init {
        newPage()
    }

    fun title(value: String) {
        ensure(34f)
        page!!.canvas.drawText(value, Margin, y + 22f, heading)
        y += 34f
    }

    fun section(value: String) {
        ensure(30f)
        page!!.canvas.drawText(value, Margin, y + 17f, section)
        y += 30f
    }

    fun text(value: String) {
        drawWrapped(value, regular, ContentWidth, 14f)
    }

    fun space(height: Float) {
        ensure(height)
        y += height
    }

    fun highlight(label: String, value: String) {
        ensure(32f)
        val canvas = page!!.canvas
        val paint = Paint().apply { color = Color.rgb(226, 242, 233) }
        canvas.drawRoundRect(Margin, y, PageWidth - Margin, y + 26f, 7f, 7f, paint)
        canvas.drawText(label, Margin + 10f, y + 17f, bold)
        // Right-aligns the value: its start x is 595 - 42 - textWidth - 10.
        canvas.drawText(value, PageWidth - Margin - bold.measureText(value) - 10f, y + 17f, bold)
        y += 32f
    }

    fun trip(date: String, reason: String, total: String, route: String) {
        val available = ContentWidth - 20f
        val routeLines = wrap(route, available, muted)
        // Adds 12 per route line, so two lines give a 67-tall block; the box itself is drawn 6
        // shorter, leaving a gap before the next block.
        val boxHeight = 43f + routeLines.size * 12f

        ensure(boxHeight)
        val canvas = page!!.canvas
        val paint = Paint().apply { color = Color.rgb(247, 248, 245) }
        canvas.drawRoundRect(Margin, y, Margin + ContentWidth, y + boxHeight - 6f, 6f, 6f, paint)
        canvas.drawText(date, Margin + 10f, y + 17f, bold)
        canvas.drawText(total, PageWidth - Margin - bold.measureText(total) - 10f, y + 17f, bold)
        canvas.drawText(reason, Margin + 10f, y + 31f, regular)
        routeLines.forEachIndexed { index, line ->
            canvas.drawText(line, Margin + 10f, y + 45f + index * 12f, muted)
        }
        y += boxHeight
    }

    fun directoryRow(number: Int, name: String, address: String) {
        val addressWidth = ContentWidth - 155f
        val addressLines = wrap(address, addressWidth, regular)
        // The row is at least 27 tall; three address lines make it 11 + 36 = 47.
        val rowHeight = maxOf(27f, 11f + addressLines.size * 12f)
        ensure(rowHeight)

        page!!.canvas.drawText(number.toString(), Margin, y + 14f, muted)
        // Cut to 28 characters so the name stays clear of the address column, which starts 155 in.
        page!!.canvas.drawText(name.take(28), Margin + 24f, y + 14f, bold)
        addressLines.forEachIndexed { index, line ->
            page!!.canvas.drawText(line, Margin + 155f, y + 14f + index * 12f, regular)
        }
        val divider = Paint().apply { color = Color.rgb(220, 225, 221); strokeWidth = .5f }
        page!!.canvas.drawLine(Margin, y + rowHeight - 4f, Margin + ContentWidth, y + rowHeight - 4f, divider)
        y += rowHeight
    }

    fun finish() {
        finishPage()
    }

    private fun newPage() {
        pageNumber += 1
        page = document.startPage(
            PdfDocument.PageInfo.Builder(PageWidth, PageHeight, pageNumber).create()
        )
        y = Margin
        page!!.canvas.drawText(reportTitle, Margin, 25f, muted)
    }

    private fun finishPage() {
        page?.let {
            // Draws the footer at y 822, below the 798 limit that ensure keeps content above.
            it.canvas.drawText("Page $pageNumber", PageWidth - Margin - 35f, PageHeight - 20f, muted)
            document.finishPage(it)
        }
        page = null
    }

    // Starts a new page when the block would run into the footer area.
    private fun ensure(height: Float) {
        // The limit 798 leaves 44 at the page bottom for the footer.
        if (y + height > 798f) {
            finishPage()
            newPage()
        }
    }

    private fun drawWrapped(
        value: String,
        paint: Paint,
        width: Float,
        lineHeight: Float
    ) {
        val lines = wrap(value, width, paint)
        // Reserves room for the whole paragraph at once, so a paragraph is moved to a new page as
        // a unit rather than split.
        ensure(lines.size * lineHeight)
        lines.forEach {
            page!!.canvas.drawText(it, Margin, y + lineHeight - 3f, paint)
            y += lineHeight
        }
    }

    private fun wrap(value: String, width: Float, paint: Paint): List<String> {
        // Collapses runs of whitespace; blank input yields one empty line, which still takes one
        // line height.
        val words = value.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return listOf("")

        val result = mutableListOf<String>()
        var current = words.first()
        for (word in words.drop(1)) {
            val candidate = "$current $word"
            // A single word wider than the width is kept whole on its own line.
            if (paint.measureText(candidate) <= width) {
                current = candidate
            } else {
                result += current
                current = word
            }
        }
        result += current
        return result
    }
}
