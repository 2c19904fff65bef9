/*
 * Drives the app in Robolectric tests by what it shows, not by view ids. It starts the launcher
 * activity, and every Compose root it creates, dialogs included, is collected through a global
 * callback that the constructor registers. Each action follows the same path: wait until the
 * semantics tree holds a matching node, call its semantics action, then idle. Idling pushes
 * pending snapshot changes, pending Compose dispatches, looper tasks and layout through in several
 * rounds. A new driver must be built before anything opens the database, because the constructor
 * clears the database singleton.
 */
package fr.renteto

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import fr.renteto.data.CarnetDatabase
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Test helper: starts the app through its launcher entry and drives it by the texts it shows. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppDriver {
    /**
     * Every root ever created stays in this list, including windows already closed, so readers
     * filter it on isAttachedToWindow.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    val app = RuntimeEnvironment.getApplication() as CarnetApplication
    val repository get() = app.repository
    lateinit var activity: Activity

    init {
        // The database singleton outlives a test in Robolectric's sandbox; each test opens its own.
        CarnetDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The callback is global, so the driver built most recently is the one that receives new
        // roots.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun start(): AppDriver {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test unless exactly one activity answers the launcher intent for this
        // package.
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        idle()
        return this
    }

    /**
     * Robolectric clears the main looper between tests: a Compose UI dispatch that was pending
     * then stays marked as scheduled and every later main-thread coroutine waits. Run it here.
     */
    private fun runPendingComposeDispatch() {
        // Reads the interceptor of the shared main-thread context, which is the dispatcher that
        // Compose schedules its work on.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val type = AndroidUiDispatcher::class.java
        type.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
        // Runs a frame dispatch only when the flag says one is still pending, so a normal state is
        // left as it is.
        if (type.getDeclaredField("scheduledFrameDispatch").apply { isAccessible = true }.getBoolean(dispatcher)) {
            type.getDeclaredMethod("performFrameDispatch", Long::class.java).apply { isAccessible = true }.invoke(dispatcher, System.nanoTime())
        }
    }

    fun idle() {
        // A single round can schedule further work, such as recomposition that starts an effect
        // which then writes state, so several rounds let those chains settle.
        repeat(5) {
            // State written by a test action reaches Compose through apply notifications, whose
            // dispatch Robolectric may drop between tests; send them, then move the frame clock on.
            Snapshot.sendApplyNotifications()
            runPendingComposeDispatch()
            // Advances the paused main looper by 20 ms, which runs the tasks and frame callbacks
            // that fall due in that time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            // Measures and lays out the attached roots so the semantics tree matches the latest
            // composition.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            // Gives real time to work running on other threads before the next round.
            Thread.sleep(5)
        }
    }

    private fun nodes(): List<SemanticsNode> {
        // Lists a node and then its whole subtree, each parent before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Collects plain text, the content of editable fields and content descriptions, so fields,
     * labels and icons can all be matched.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts of a node and of the children it merges, as a button or a text field shows them. */
    private fun mergedTexts(node: SemanticsNode): List<String> =
        texts(node) + node.children.filterNot { it.config.isMergingSemanticsOfDescendants }.flatMap(::mergedTexts)

    /**
     * Matches substrings, while find requires a text equal to the one asked for.
     */
    fun shows(text: String): Boolean = nodes().any { node -> texts(node).any { it.contains(text) } }

    fun waitFor(text: String): AppDriver = waitUntil(text) { shows(text) }

    fun waitUntil(what: String, condition: () -> Boolean): AppDriver {
        // The deadline is 30 s of wall-clock time, and every check in between runs one idle pass.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // On timeout the failure lists every text on screen to make the cause visible.
            if (System.currentTimeMillis() > end) fail("Not shown: $what\nOn screen: ${nodes().flatMap(::texts)}")
            idle()
        }
        return this
    }

    private fun find(text: String, has: (SemanticsNode) -> Boolean): SemanticsNode {
        waitUntil(text) { nodes().any { has(it) && mergedTexts(it).any { t -> t == text } } }
        // Takes the last match in tree order, so a node in the newest root, such as a dialog over
        // the screen, wins over an earlier one with the same text.
        return nodes().last { has(it) && mergedTexts(it).any { t -> t == text } }
    }

    fun click(text: String): AppDriver {
        // Disabled nodes are skipped, so waiting continues until the button becomes enabled.
        val node = find(text) { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    fun type(label: String, value: String): AppDriver {
        val node = find(label) { SemanticsActions.SetText in it.config }
        // SetText replaces the whole content of the field rather than appending to it.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }
}
