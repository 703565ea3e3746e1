// Stand-in for androidx.appcompat's AlertDialog (no registry here serves androidx):
// the framework AlertDialog, with the Builder calls this app makes.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

open class AlertDialog(context: Context) : android.app.AlertDialog(context) {

    class Builder(private val context: Context) {
        private val dialog = AlertDialog(context)

        fun setTitle(titleId: Int) = apply { dialog.setTitle(titleId) }
        fun setMessage(message: CharSequence) = apply { dialog.setMessage(message) }
        fun setMessage(messageId: Int) = apply { dialog.setMessage(context.getText(messageId)) }
        fun setView(view: View) = apply { dialog.setView(view) }
        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener) =
            apply { dialog.setButton(BUTTON_POSITIVE, context.getText(textId), listener) }
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener) =
            apply { dialog.setButton(BUTTON_NEGATIVE, context.getText(textId), listener) }
        /**
         * Every create() here returns the same dialog; androidx's Builder makes a new one per
         * call.
         */
        fun create(): AlertDialog = dialog
        fun show(): AlertDialog = dialog.apply { show() }
    }
}
