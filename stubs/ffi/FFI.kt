// Stand-in for the binding to the app's native library, which can't be had here: it only holds
// the switch for native logging, so that a caller can read it.
package ffi

object FFI {
    var valvoTorEnabled = false
        private set

    fun setValvoTorEnabled(enabled: Boolean) {
        valvoTorEnabled = enabled
    }
}
