package valvotor

import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import externalstorage.ExternalStorageProvider
import ffi.FFI
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentLogStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val media = File(Environment.getExternalStorageDirectory(), "Android/media")
    private val logs = File(media, "Parodesk/Logs")
    private val readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ExternalStorageProvider::class.java, AUTHORITY)
        media.mkdirs()
    }

    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)

    private fun chosenStore(folder: String = "primary:Android/media") =
        DocumentLogStore(context).apply { setLogFolder(tree(folder), readWrite) }

    private fun logFiles() = logs.listFiles().orEmpty().filter { it.name.startsWith("parodesk-") }

    @Test
    fun choosingTheFolderCreatesTheAppAndLogsFoldersAndSwitchesNativeLoggingOn() {
        chosenStore()
        assertEquals(1, logFiles().size)
        assertTrue(FFI.valvoTorEnabled)
        assertEquals(tree("primary:Android/media"), context.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun writesAppendUtf8TextToTheOpenLogFile() {
        val store = chosenStore()
        assertTrue(store.tryWrite("Grüße\n"))
        assertTrue(store.tryWrite("second\n"))
        assertEquals("Grüße\nsecond\n", logFiles().single().readText())
    }

    @Test
    fun exportCopiesEveryLogFileIntoTheDestination() {
        val store = chosenStore()
        store.tryWrite("exported")
        val download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        assertEquals(1, store.exportLogs(tree("primary:Download")))
        assertEquals("exported", File(download, logFiles().single().name).readText())
    }

    @Test
    fun aRememberedFolderSwitchesNativeLoggingOnAndTheFirstWriteOpensANewFile() {
        chosenStore().tryWrite("before")
        FFI.setValvoTorEnabled(false)
        val restarted = DocumentLogStore(context)
        assertTrue(FFI.valvoTorEnabled)
        assertTrue(restarted.tryWrite("after"))
        assertEquals(listOf("after", "before"), logFiles().map { it.readText() }.sorted())
    }

    @Test
    fun withNoFolderRememberedNothingIsWritten() {
        FFI.setValvoTorEnabled(true)
        val store = DocumentLogStore(context)
        assertFalse(FFI.valvoTorEnabled)
        assertFalse(store.tryWrite("lost"))
        assertEquals(0, store.exportLogs(tree("primary:Download")))
    }

    @Test
    fun otherFoldersAndGrantsWithoutWriteAreRefused() {
        val store = DocumentLogStore(context)
        val outside = assertThrows(IllegalArgumentException::class.java) {
            store.setLogFolder(tree("primary:Download"), readWrite)
        }
        assertEquals("Please select Android → media.", outside.message)
        val readOnly = assertThrows(IllegalArgumentException::class.java) {
            store.setLogFolder(tree("primary:Android/media"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        assertEquals("Read and write access is required for logs", readOnly.message)
    }

    @Test
    fun foldersAtTheAppFolderOrLogsCreateOnlyWhatIsMissing() {
        File(media, "Parodesk").mkdir()
        File(media, "Parodesk/notes").writeText("kept")
        chosenStore("primary:Android/media/Parodesk")
        assertEquals("kept", File(media, "Parodesk/notes").readText())
        chosenStore("primary:Android/media/Parodesk/Logs")
        assertEquals(2, logFiles().size)
    }

    @Test
    fun aFileWhereAFolderShouldBeIsRefused() {
        File(media, "Parodesk").writeText("")
        val error = assertThrows(IllegalStateException::class.java) { chosenStore() }
        assertEquals("Android/media/Parodesk is not a directory", error.message)
    }

    @Test
    fun aNewFileStartsOnce16MiBAreWritten() {
        val store = chosenStore()
        store.tryWrite("x".repeat(16 * 1024 * 1024 - 1))
        store.tryWrite("y")
        assertEquals(1, logFiles().size)
        store.tryWrite("z")
        assertEquals(2, logFiles().size)
        assertTrue(logFiles().any { it.readText() == "z" })
    }

    @Test
    fun choosingTheFolderKeeps90LogFilesAndLeavesOtherFilesAlone() {
        logs.mkdirs()
        val old = (0 until 90).map { File(logs, "parodesk-10000000000${it + 10}-${"0".repeat(36)}.txt") }
        old.forEach { it.writeText("") }
        File(logs, "notes.txt").writeText("")
        chosenStore()
        assertEquals(90, logFiles().size)
        assertFalse(old.first().exists())
        assertTrue(old.drop(1).all { it.exists() } && File(logs, "notes.txt").exists())
    }

    @Test
    fun aRevokedGrantStopsWritingAndExportUntilTheFolderIsChosenAgain() {
        chosenStore()
        context.contentResolver.releasePersistableUriPermission(tree("primary:Android/media"), readWrite)
        val store = DocumentLogStore(context)
        val revoked = assertThrows(IOException::class.java) { store.tryWrite("denied") }
        assertEquals("Log directory access was revoked", revoked.message)
        assertFalse(FFI.valvoTorEnabled)
        assertThrows(IllegalStateException::class.java) { store.exportLogs(tree("primary:Download")) }
        assertThrows(IOException::class.java) { store.tryWrite("still denied") }
        store.setLogFolder(tree("primary:Android/media"), readWrite)
        assertTrue(store.tryWrite("resumed"))
    }

    private companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
