/*
 * Tests CrashBreadcrumbs, which keeps a single crash_breadcrumb file of four lines: op, start time
 * in ms, step, and step time. write starts a crumb, append replaces only the step and its time,
 * and read returns the op with a summary like "op=connect age=0s step=dial step_age=0s" and
 * removes the file. clear removes the file without reading it.
 */
package com.wellenex.app.bg

import android.content.ContextWrapper
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashBreadcrumbsTest {

    @get:Rule val tmp = TemporaryFolder()
    private val crumbs = CrashBreadcrumbs.instance
    // a files dir of its own: the app reads (and deletes) the real crumb on start
    private val ctx by lazy {
        val dir = tmp.newFolder()
        // Only getFilesDir is overridden; everything else goes to the Robolectric application.
        object : ContextWrapper(RuntimeEnvironment.getApplication()) { override fun getFilesDir() = dir }
    }
    /**
     * Because ctx is lazy, the temporary folder is made inside a test, after the TemporaryFolder
     * rule has created its root.
     */
    private val file get() = File(ctx.filesDir, "crash_breadcrumb")

    @Test fun aWrittenCrumbIsReadOnceAndClearRemovesIt() {
        crumbs.write(ctx, "connect", "dial")
        crumbs.clear(ctx)
        // Nothing is left to read after clear.
        assertNull(crumbs.read(ctx))
        crumbs.write(ctx, "connect", "dial")
        val c = crumbs.read(ctx)!!
        assertEquals("connect", c.op)
        assertEquals("op=connect age=0s step=dial step_age=0s", c.details)
        // A crumb is read at most once: the first read removes it.
        assertNull(crumbs.read(ctx))
    }

    @Test fun appendKeepsOpAndStartAndReplacesTheStep() {
        crumbs.append(ctx, "tun_up")
        // append with no crumb on disk does nothing and does not create a file.
        assertFalse(file.exists())
        // The crumb started 125 s ago, so age=125s; append stamps the new step with the current
        // time, so step_age=0s.
        val start = System.currentTimeMillis() - 125_000
        file.writeText("connect\n$start\ndial\n$start")
        crumbs.append(ctx, "tun_up")
        assertEquals("op=connect age=125s step=tun_up step_age=0s", crumbs.read(ctx)!!.details)
    }

    @Test fun summaryLeavesOutWhatIsMissingOrUnreadable() {
        // A null step drops step= from the summary but keeps step_age.
        crumbs.write(ctx, "import", null)
        assertEquals("op=import age=0s step_age=0s", crumbs.read(ctx)!!.details)
        // Times that are not numbers print age=? and leave step_age out altogether.
        file.writeText("import\nsoon\nparse\nlater")
        assertEquals("op=import age=? step=parse", crumbs.read(ctx)!!.details)
        // A blank op makes read return null and delete the file.
        file.writeText(" \n1\nx\n1")
        assertNull(crumbs.read(ctx))
        assertFalse(file.exists())
        // an empty op line also stops append
        file.writeText(" \n1\nx\n1")
        crumbs.append(ctx, "y")
        // The file is left unchanged: it still ends with the old step line and time.
        assertTrue(file.readText().endsWith("x\n1"))
    }
}
