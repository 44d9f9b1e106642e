/*
 * Stand-in for the vendor UI library's miuix.appcompat.app.AlertDialog, which no registry
 * serves: its Builder hands each call on to android.app.AlertDialog.Builder.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        /**
         * show returns the platform's android.app.AlertDialog in this stub, unlike the vendor
         * library, whose Builder.show returns its own miuix AlertDialog.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
