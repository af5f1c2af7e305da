/*
 * Builds the settings screen from the preferences XML and fills the video resolution list with
 * sizes worked out from the current display at run time. onCreate loads the preference tree and
 * logs the screen to Firebase Analytics. onActivityCreated runs after that, finds the resolution
 * preference and replaces its labels and stored values with the two arrays built below. Both
 * arrays come from the same metrics in the same order, so index i of one always matches index i of
 * the other. Custom logo preferences open their own dialog fragment, and all other preference
 * dialogs go to the library's default handling.
 */
package ee.caltarel.screenshare.Fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.CustomLogoPreference;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tree is loaded here and not in onCreatePreferences, which is left empty; the
        // findPreference call in onActivityCreated depends on this having run first.
        addPreferencesFromResource(R.xml.preferences);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        analytics.setCurrentScreen(getActivity(), "SettingsFragment", null);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The key must match the one declared in the preferences XML; if it is absent,
        // findPreference returns null and the next line throws.
        ListPreference videoResolution = (ListPreference)findPreference("pref_videoResolution");
        // Entries and entry values are set as a pair of equal length (13 each) in the same order,
        // because the list stores the value found at the index of the label the user picks.
        videoResolution.setEntries(resolutionEntries());
        videoResolution.setEntryValues(resolutionValues());
        videoResolution.setDefaultValue(ScreenShareHelper.getOrientationMode(this.getActivity()));

        // A clickable root view consumes touches, so taps on empty parts of this screen do not
        // reach views stacked underneath it; the null check covers a fragment without a view.
        if (this.getView() != null) {
            this.getView().setBackgroundColor(0xFF3F71B5);
            this.getView().setClickable(true);
        }
    }

    /**
     * The library calls this when a dialog-style preference is clicked; CustomLogoPreference goes
     * to its own dialog, and every other type falls through to the super method.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // Try if the preference is one of our custom Preferences
        if (preference instanceof CustomLogoPreference) {
            // Create a new instance of CustomLogoDialogFragment for the related Preference and show it
            DialogFragment dialogFragment = CustomLogoDialogFragment.newInstance(preference);
            // The target fragment lets the dialog reach back to this host; the tag string is the
            // same one the support preference library uses for its own dialogs.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(this.getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        // Could not be handled here. Try with the super method.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Builds the labels users see. Orientation is normalised first so portWidth is always the
     * shorter side: a 1366 x 720 landscape reading gives portWidth 720 and portHeight 1366, and
     * index 1 reads "72 x 136 pixels (portrait)". Division is integer, so fractions are dropped
     * (1366 / 4 = 341).
     */
    private CharSequence[] resolutionEntries() {

        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int portWidth;
        int portHeight;

        // Equal width and height take the else branch, which gives the same result either way.
        if (metrics.widthPixels < metrics.heightPixels) {

            portWidth = metrics.widthPixels;
            portHeight = metrics.heightPixels;
        } else {

            portWidth = metrics.heightPixels;
            portHeight = metrics.widthPixels;
        }

        // Index 0 is Automatic. Indices 1 to 6 are portrait at 1/10, 1/8, 1/6, 1/4, 1/2 and full
        // size, and indices 7 to 12 use the same scales with the sides swapped for landscape.
        return new CharSequence[]
                {
                        "Automatic",
                        portWidth / 10 + " x " + portHeight / 10 + " pixels (portrait)",
                        portWidth / 8 + " x " + portHeight / 8 + " pixels (portrait)",
                        portWidth / 6 + " x " + portHeight / 6 + " pixels (portrait)",
                        portWidth / 4 + " x " + portHeight / 4 + " pixels (portrait)",
                        portWidth / 2 + " x " + portHeight / 2 + " pixels (portrait)",
                        portWidth + " x " + portHeight + " pixels (portrait)",
                        portHeight / 10 + " x " + portWidth / 10 + " pixels (landscape)",
                        portHeight / 8 + " x " + portWidth / 8 + " pixels (landscape)",
                        portHeight / 6 + " x " + portWidth / 6 + " pixels (landscape)",
                        portHeight / 4 + " x " + portWidth / 4 + " pixels (landscape)",
                        portHeight / 2 + " x " + portWidth / 2 + " pixels (landscape)",
                        portHeight + " x " + portWidth + " pixels (landscape)"
                };
    }

    /**
     * Produces the stored values in exactly the order of resolutionEntries, as WIDTHxHEIGHT with
     * no spaces. For the 720 x 1366 example, index 1 is "72x136" and index 7 is "136x72", so the
     * saved preference is either "Automatic" or a string in this form.
     */
    private CharSequence[] resolutionValues() {

        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int portWidth;
        int portHeight;

        // Same normalisation as in resolutionEntries; the two methods must stay in step, or labels
        // and stored values stop matching.
        if (metrics.widthPixels < metrics.heightPixels) {

            portWidth = metrics.widthPixels;
            portHeight = metrics.heightPixels;
        } else {

            portWidth = metrics.heightPixels;
            portHeight = metrics.widthPixels;
        }

        return new CharSequence[]
                {
                        "Automatic",
                        portWidth / 10 + "x" + portHeight / 10,
                        portWidth / 8 + "x" + portHeight / 8,
                        portWidth / 6 + "x" + portHeight / 6,
                        portWidth / 4 + "x" + portHeight / 4,
                        portWidth / 2 + "x" + portHeight / 2,
                        portWidth + "x" + portHeight,
                        portHeight / 10 + "x" + portWidth / 10,
                        portHeight / 8 + "x" + portWidth / 8,
                        portHeight / 6 + "x" + portWidth / 6,
                        portHeight / 4 + "x" + portWidth / 4,
                        portHeight / 2 + "x" + portWidth / 2,
                        portHeight + "x" + portWidth
                };
    }
}
