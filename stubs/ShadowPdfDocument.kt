/*
 * Keeps each started page's bitmap and serialises them all only when writeTo is called.
 */
package fr.renteto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's PDF renderer, which Robolectric's host lacks (PdfDocument is native
 * there). Each page is drawn on a bitmap at twice the page size and written as one image per page
 * of a plain PDF, so the app's report code runs whole and its pages can be looked at. Registered
 * for every test in robolectric.properties; text shows only under GraphicsMode NATIVE.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        pages += pageInfo to bitmap
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, pageInfo)
    }

    /**
     * No-op, so starting a page before the previous one is finished raises no error here, unlike
     * Android, which throws IllegalStateException.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * No-op, so writeTo still works after close, whereas Android throws IllegalStateException on a
     * closed document.
     */
    @Implementation
    fun close() = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: ByteArray) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n".toByteArray())
            pdf.write(body)
            pdf.write("\nendobj\n".toByteArray())
        }
        fun stream(dictionary: String, data: ByteArray) =
            "<< $dictionary /Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>".toByteArray())
        pages.forEachIndexed { index, (info, bitmap) ->
            val first = 3 + index * 3
            val (w, h) = info.pageWidth to info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>".toByteArray())
            obj(stream("", "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()))
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflate ->
                val row = IntArray(bitmap.width)
                for (y in 0 until bitmap.height) {
                    bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                    row.forEach { deflate.write(Color.red(it)); deflate.write(Color.green(it)); deflate.write(Color.blue(it)) }
                }
            }
            obj(stream("/Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()))
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    private companion object {
        const val SCALE = 2
    }
}
