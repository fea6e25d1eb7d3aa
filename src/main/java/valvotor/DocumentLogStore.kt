/*
 * Appends log text to files in a user-granted Android media folder through the Storage Access
 * Framework and keeps the native logging switch in step with it. setLogFolder checks and saves a
 * tree URI, ensureLogFolder walks or creates the media, app and Logs directories, and
 * resumeLogging opens a file. tryWrite and write append under one shared lock and roll to a new
 * file at 16 MiB or when the epoch day changes, and createLogFile prunes the oldest files beyond
 * 90. A write failure is kept in failure, turns native logging off and makes later writes throw
 * until resumeLogging clears it. exportLogs copies the matching files into another tree.
 */
package valvotor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.util.Log
import ffi.FFI
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Stores log text in an authorized Android document directory. */
class DocumentLogStore(private val context: Context) {
    private val resolver = context.contentResolver
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
    /**
     * Document ID of the app's folder under the media folder, named after the app label.
     */
    private val appFolder = "$MEDIA_FOLDER/$appLabel"
    private val logFolder = "$appFolder/$LOG_FOLDER"
    /**
     * Drops the volume prefix for messages, giving for example "Android/media/<label>/Logs".
     */
    private val logFolderName = logFolder.substringAfter(':')
    /**
     * Guards stream, bytesWritten, logDay and failure; it is reentrant because setLogFolder calls
     * resumeLogging while holding it.
     */
    private val lock = ReentrantLock()
    /**
     * Null means no file is open, so the next write creates one.
     */
    private var stream: ParcelFileDescriptor.AutoCloseOutputStream? = null
    private var bytesWritten = 0L
    /**
     * Epoch day (UTC) on which the current file was opened.
     */
    private var logDay = 0L
    private var failure: Exception? = null

    init {
        // Turns native logging on whenever a folder was saved earlier, without checking the grant;
        // write checks the grant when it opens a file.
        setLoggingEnabled(logFolder() != null)
    }

    private fun closeStream() {
        // The field is cleared before close, so a throwing close still leaves stream null and the
        // next write opens a new file.
        val old = stream
        stream = null
        old?.close()
    }

    /**
     * Returns true if childId is listed under parentId and is a directory, false if it is absent,
     * and throws IllegalStateException if it exists but is not a directory.
     */
    private fun isDirectoryChild(
        uri: Uri,
        parentId: String,
        childId: String,
    ): Boolean {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId)
        resolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor == null) throw IOException("Unable to list ${parentId.substringAfter(':')}")
            cursor.requireLoaded(
                "Unable to list ${parentId.substringAfter(':')}",
                "${parentId.substringAfter(':')} is still loading",
            )
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) != childId) {
                    continue
                }
                check(
                    cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)) ==
                        DocumentsContract.Document.MIME_TYPE_DIR,
                ) { "${childId.substringAfter(':')} is not a directory" }
                return true
            }
        }
        return false
    }

    /**
     * Whole days since the epoch, for example 1_700_000_000_000 / 86_400_000 = 19675.
     */
    private fun currentDay() = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1L)

    /**
     * Walks from the granted tree's root document down to logFolder, creating each missing
     * directory, and returns the URI of the Logs document.
     */
    private fun ensureLogFolder(tree: Uri): Uri {
        appLabel.requireNonBlank()
        val selected = DocumentsContract.getTreeDocumentId(tree)
        var parent = DocumentsContract.buildDocumentUriUsingTree(tree, selected)
        check(parent.isDirectory()) { "The authorized log folder is unavailable" }
        // A grant on the media folder needs the app folder and Logs, for example, while a grant on
        // Logs itself needs nothing created.
        val relative = when (selected) {
            MEDIA_FOLDER -> listOf(appFolder, logFolder)
            appFolder -> listOf(logFolder)
            logFolder -> emptyList()
            else -> throw IOException("The selected folder does not contain $logFolderName")
        }
        relative.forEach { path ->
            val child = DocumentsContract.buildDocumentUriUsingTree(tree, path)
            val parentId = DocumentsContract.getDocumentId(parent)
            if (!isDirectoryChild(tree, parentId, path)) {
                // Any open file is closed before the directory is recreated, so the next write
                // opens a new file inside it.
                closeStream()
                val created = DocumentsContract.createDocument(
                    resolver,
                    parent,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    path.substringAfterLast('/'),
                ) ?: throw IOException("Unable to create ${path.substringAfter(':')}")
                // These document IDs are paths, so the new directory must have exactly the
                // expected ID; otherwise the next step would point at the wrong document.
                check(
                    DocumentsContract.getDocumentId(created) == path,
                ) { "${path.substringAfter(':')} is not available as a directory" }
            }
            parent = child
        }
        return parent
    }

    private fun resumeLogging(): Boolean {
        // Logging is switched off first, so it stays off if any step below returns false or
        // throws.
        return lock.withLock {
            setLoggingEnabled(false)
            if (!hasFolderPermission()) return false
            val tree = logFolder() ?: return false
            val parent = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
            if (!parent.isDirectory()) return false
            ensureLogFolder(tree)
            // The stored failure is cleared only after the folder chain has been checked again.
            failure = null
            if (stream == null) createLogFile(tree)
            setLoggingEnabled(true)
            true
        }
    }

    /**
     * Copies each log file into the root of the destination tree and returns how many were copied;
     * it does not take the lock, and the first failure throws after earlier copies are already
     * written.
     */
    fun exportLogs(destination: Uri): Int {
        val source = logFolder() ?: return 0
        check(hasFolderPermission()) { "Log directory access was revoked" }
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            destination,
            DocumentsContract.getTreeDocumentId(destination),
        )
        val files = listLogFiles(source)
        files.forEach { (logUri, name) ->
            val target = DocumentsContract.createDocument(
                resolver,
                parent,
                "text/plain",
                name,
            ) ?: throw IOException("Unable to create an exported log")
            resolver.openInputStream(logUri).use { input ->
                if (input == null) throw IOException("Unable to read log $name")
                resolver.openOutputStream(target, "w").use { output ->
                    if (output == null) throw IOException("Unable to write log $name")
                    input.copyTo(output)
                }
            }
        }
        return files.size
    }

    /**
     * Lists the Logs directory, skipping subdirectories and names that do not match
     * logNamePattern, so other files there are neither exported nor pruned.
     */
    private fun listLogFiles(tree: Uri): List<Pair<Uri, String>> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, logFolder)
        resolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            ),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor == null) throw IOException("Unable to list logs")
            cursor.requireLoaded(
                "Unable to list logs",
                "The log directory is still loading",
            )
            return buildList {
                while (cursor.moveToNext()) {
                    val mime = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE))
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) continue
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME))
                    if (!logNamePattern.matches(name)) continue
                    add(
                        DocumentsContract.buildDocumentUriUsingTree(
                            tree,
                            cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)),
                        ) to name,
                    )
                }
            }
        }
    }

    private fun logFolder() = prefs.getString(KEY_LOG_FOLDER, null)?.let { Uri.parse(it) }

    /**
     * Requires a saved URI of the accepted shape plus a persisted grant on it with both read and
     * write.
     */
    private fun hasFolderPermission(): Boolean {
        val folder = logFolder() ?: return false
        if (!folder.isValidLogFolder()) return false
        return resolver.persistedUriPermissions.any { it.uri == folder && it.isReadPermission && it.isWritePermission }
    }

    /**
     * A missing document (FileNotFoundException), a null cursor or an empty result count as not a
     * directory; other errors propagate.
     */
    private fun Uri.isDirectory(): Boolean = runCatching {
        resolver.query(
            this,
            arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE),
            null,
            null,
            null,
        )?.use { cursor ->
            cursor.moveToFirst() && cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)) ==
                DocumentsContract.Document.MIME_TYPE_DIR
        } ?: false
    }.getOrElse { if (it is FileNotFoundException) false else throw it }

    /**
     * Accepts only external-storage trees rooted at the media folder, the app folder or the Logs
     * folder.
     */
    private fun Uri.isValidLogFolder() =
        authority == "com.android.externalstorage.documents" &&
            DocumentsContract.isTreeUri(this) && DocumentsContract.getTreeDocumentId(this) in listOf(
            MEDIA_FOLDER,
            appFolder,
            logFolder,
        )

    private fun createLogFile(tree: Uri) {
        closeStream()
        // For example "parodesk-1700000000000-<uuid>.txt", which matches logNamePattern.
        val name = "parodesk-${System.currentTimeMillis()}-${UUID.randomUUID()}.txt"
        val parent = ensureLogFolder(tree)
        val uri = DocumentsContract.createDocument(resolver, parent, "text/plain", name)
            ?: throw IOException("Unable to create a log file")
        try {
            val descriptor = resolver.openFileDescriptor(uri, "w")
                ?: throw IOException("Unable to open the log file")
            stream = ParcelFileDescriptor.AutoCloseOutputStream(descriptor)
        } catch (opening: Exception) {
            // A document that cannot be opened is deleted; a cleanup failure is attached as
            // suppressed and the opening error is rethrown.
            try {
                if (!DocumentsContract.deleteDocument(resolver, uri)) {
                    throw IOException("Unable to remove the unopened log file")
                }
            } catch (cleanup: Exception) {
                opening.addSuppressed(cleanup)
            }
            throw opening
        }
        // Counters are reset only once the stream is open.
        bytesWritten = 0
        logDay = currentDay()
        // Oldest logs first, so the first entries beyond the limit are removed.
        val logs = listLogFiles(tree).sortedWith(LogNameComparator())
        val existing = logs.filterNot { it.first == uri }
        // The count includes the new file, so with 92 logs the two oldest existing files are
        // deleted, leaving 90; names sort by their millisecond timestamp while those have equal
        // digit counts.
        existing.take((logs.size - MAX_LOG_FILES).coerceAtLeast(0)).forEach { (oldUri, _) ->
            try {
                if (!DocumentsContract.deleteDocument(resolver, oldUri)) {
                    throw IOException("Unable to remove an expired log file")
                }
            } catch (cleanup: Exception) {
                // Pruning failures are only logged and do not stop logging.
                Log.w("ValvoTor", "Unable to remove an expired log file", cleanup)
            }
        }
    }

    fun setLogFolder(uri: Uri, flags: Int) = lock.withLock {
        require(uri.isValidLogFolder()) { "Please select Android → media." }
        // Both read and write must have been granted; any other flags are dropped before the grant
        // is persisted.
        val requested = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        require(requested == (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            "Read and write access is required for logs"
        }
        setLoggingEnabled(false)
        resolver.takePersistableUriPermission(uri, requested)
        // Verifies the complete path before the folder is saved.
        ensureLogFolder(uri)
        // Closing here makes resumeLogging open a new file in the newly chosen folder.
        closeStream()
        // commit writes synchronously, so a failed save stops the switch.
        check(prefs.edit().putString(KEY_LOG_FOLDER, uri.toString()).commit()) {
            "Unable to remember the log directory"
        }
        check(resumeLogging()) { "Log directory access was revoked" }
    }

    private fun setLoggingEnabled(enabled: Boolean) {
        FFI.setValvoTorEnabled(enabled)
    }

    /** Writes only when the lock is free, so callers never wait on file-system work. */
    fun tryWrite(message: String): Boolean {
        // Returns false at once while another thread holds the lock, for example during
        // setLogFolder.
        if (!lock.tryLock()) return false
        return try {
            write(message)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returns false when no folder is saved, throws while a failure is stored, and otherwise
     * appends the UTF-8 bytes, opening or rolling the file first.
     */
    private fun write(message: String): Boolean {
        val tree = logFolder() ?: return false
        failure?.let { throw IOException("File logging stopped: ${it.message}", it) }
        try {
            // The grant is checked only when a new file must be opened; an open stream keeps
            // writing.
            if (stream == null && !hasFolderPermission()) {
                throw IOException("Log directory access was revoked")
            }
            // The size check runs before writing, so one message can push a file past the limit;
            // at 16,777,216 bytes written the next message goes to a new file.
            if (stream == null || bytesWritten >= MAX_LOG_BYTES || logDay != currentDay()) {
                createLogFile(tree)
            }
            val bytes = message.toByteArray(Charsets.UTF_8)
            stream?.write(bytes) ?: throw IOException("The log file is not open")
            bytesWritten += bytes.size
            return true
        } catch (firstFailure: Exception) {
            // The first error switches native logging off and is stored, so later writes fail
            // fast; a close failure is attached as suppressed.
            setLoggingEnabled(false)
            failure = firstFailure
            try {
                closeStream()
            } catch (closeFailure: Exception) {
                firstFailure.addSuppressed(closeFailure)
            }
            Log.e("ValvoTor", "File logging stopped", firstFailure)
            throw firstFailure
        }
    }

    /**
     * Orders entries by display name alone, in plain string order.
     */
    class LogNameComparator : Comparator<Pair<Uri, String>> {
        override fun compare(a: Pair<Uri, String>, b: Pair<Uri, String>): Int = compareValues(a.second, b.second)
    }

    companion object {
        private const val PREFS = "document-storage"
        private const val KEY_LOG_FOLDER = "log-folder"
        private const val MEDIA_FOLDER = "primary:Android/media"
        private const val LOG_FOLDER = "Logs"
        /**
         * 16 MiB, that is 16,777,216 bytes.
         */
        private const val MAX_LOG_BYTES = 16L * 1024 * 1024
        private const val MAX_LOG_FILES = 90
        /**
         * Requires a decimal timestamp and a 36-character lowercase UUID, matching the names
         * createLogFile builds.
         */
        private val logNamePattern = Regex("parodesk-[0-9]+-[0-9a-f-]{36}\\.txt")
    }
}
