/*
 * Shows a bare progress spinner as a dialog and reports a user cancel, such as pressing back, to
 * the Interaction given to newInstance.
 */
package ir.mireren

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

class DialogLoading : DialogFragment() {
    /**
     * Set only by newInstance, so create this dialog through it.
     */
    private lateinit var interaction: Interaction

    interface Interaction {
        fun onCancel()
    }

    companion object {
        fun newInstance(interaction: Interaction) = DialogLoading().apply { this.interaction = interaction }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = Dialog(requireContext()).apply { setContentView(ProgressBar(context)) }

    override fun onCancel(dialog: DialogInterface) = interaction.onCancel()
}
