/*
 * Feeds an already-rendered PDF file to the Android print framework unchanged. onLayout reports a
 * document with an unknown page count, and onWrite copies the file's bytes to the destination the
 * framework provides. Each callback checks cancellation only on entry.
 */
package fr.renteto

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

internal class PdfFilePrintAdapter(private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
        } else {
            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            // Passing true reports the layout as changed, so the framework asks onWrite for fresh
            // content.
            callback?.onLayoutFinished(info, true)
        }
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback?.onWriteCancelled()
        } else {
            // Any exception, including a null destination caught by requireNotNull, is reported
            // through onWriteFailed with its message.
            runCatching {
                val target = requireNotNull(destination)
                FileInputStream(file).use { input ->
                    FileOutputStream(target.fileDescriptor).use { output ->
                        input.copyTo(output)
                    }
                }
            }.onSuccess {
                // The whole file is always copied, whatever ranges were requested, so all pages
                // are reported as written.
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }.onFailure { error ->
                callback?.onWriteFailed(error.message)
            }
        }
    }
}
