/*
 * Starts the app through the launcher entry in a 720×1000 dp window, then checks that the label of
 * every Section entry appears, that the employer list is empty and that the database file was
 * created. It then draws the decor view into a bitmap and writes it as a PNG under target/. Native
 * graphics mode makes the drawing produce real pixels.
 */
package fr.renteto

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as its launcher does; also the README's start command (screenshot in target/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1000dp")
class AppStartTest {
    @Test
    fun launcherShowsTheSixSectionsOverTheDatabase() {
        val driver = AppDriver().start()
        Section.entries.forEach { driver.waitFor(it.label) }
        // The employer flow is read once with first(), which suspends until the first list is
        // emitted.
        assertEquals(emptyList<Any>(), runBlocking { driver.repository.employers.first() })
        assertTrue(driver.app.getDatabasePath("carnet-frais-reels.db").isFile)

        val view = driver.activity.window.decorView
        // The bitmap takes the size of the laid-out decor view, so it matches the configured
        // window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
