package valvotor

import android.database.Cursor
import android.provider.DocumentsContract
import java.io.IOException

/** Fails on a blank string and hands the string back. */
fun String.requireNonBlank(): String = also { require(it.isNotBlank()) { "The value is blank" } }

/** Fails when the provider reports an error or is still loading this listing. */
fun Cursor.requireLoaded(errorMessage: String, loadingMessage: String) {
    if (extras.containsKey(DocumentsContract.EXTRA_ERROR)) throw IOException(errorMessage)
    if (extras.getBoolean(DocumentsContract.EXTRA_LOADING)) throw IOException(loadingMessage)
}
