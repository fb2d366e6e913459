/*
 * Asks the user in an alert dialog whether to retry or leave when there is no network. It forwards
 * the chosen button to the Interaction given to newInstance.
 */
package ir.mireren

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class FragmentNoInternet : DialogFragment() {
    private lateinit var interaction: Interaction

    interface Interaction {
        fun onTry()
        fun onExit()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().apply { this.interaction = interaction }
    }

    /**
     * The negative button reuses the back-exit label also shown in the exit snackbar.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(R.string.no_internet)
        .setPositiveButton(R.string.try_again) { _, _ -> interaction.onTry() }
        .setNegativeButton(R.string.backExit) { _, _ -> interaction.onExit() }
        .create()
}
