// Stand-in for the support library's alert dialog, which the app names by its shrunk name and no
// served package holds. Only the builder members that the app calls; it hands each on to the
// platform's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            this.builder = new AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public a_2 b(CharSequence message) {
            this.builder.setMessage(message);
            return this;
        }

        /** Sets the positive button, labelled OK. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            this.builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative button, labelled Cancel. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            this.builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog d() {
            return this.builder.create();
        }
    }
}
