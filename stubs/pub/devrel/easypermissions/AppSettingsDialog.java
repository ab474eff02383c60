package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stand-in for EasyPermissions' AppSettingsDialog (see EasyPermissions): a dialog that explains a
 * permanently denied permission and opens the app's details page in the system settings.
 */
public class AppSettingsDialog {

    private final Activity activity;
    private final String rationale;
    private final String positiveButton;

    private AppSettingsDialog(Activity activity, String rationale, String positiveButton) {
        this.activity = activity;
        this.rationale = rationale;
        this.positiveButton = positiveButton;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton != null ? positiveButton : activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                // Opens the settings page without asking for a result, unlike the
                                // library, which starts it for a result so the activity's
                                // onActivityResult runs on return.
                                activity.startActivity(intent);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private String rationale;
        private String positiveButton;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        /**
         * An unset rationale stays null here, while the library falls back to its own default
         * text.
         */
        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, rationale, positiveButton);
        }
    }
}
