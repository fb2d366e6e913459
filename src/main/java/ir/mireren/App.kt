/*
 * Holds the start page address and the link value that closes the app.
 */
package ir.mireren

object App {
    const val MAIN_ADDRESS = "https://mireren.ir"
    const val CLOSE_APP_URL = "closeapp"
}
