package valvotor

import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import externalstorage.ExternalStorageProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's part under Robolectric: choose Android/media, write a few lines, export them. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val authority = "com.android.externalstorage.documents"
        Robolectric.setupContentProvider(ExternalStorageProvider::class.java, authority)
        val storage = Environment.getExternalStorageDirectory()
        File(storage, "Android/media").mkdirs()
        File(storage, "Download").mkdirs()

        val store = DocumentLogStore(RuntimeEnvironment.getApplication())
        store.setLogFolder(
            DocumentsContract.buildTreeDocumentUri(authority, "primary:Android/media"),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        store.tryWrite("Started\n")
        store.tryWrite("Connected\n")
        val count = store.exportLogs(DocumentsContract.buildTreeDocumentUri(authority, "primary:Download"))
        println("Exported $count log file(s):")
        File(storage, "Download").listFiles()!!.forEach { print(it.readText()) }
    }
}
