/*
 * Lets the user link or unlink a Dropbox account and, once linked, go on to internet screen
 * sharing. onActivityCreated wires the buttons, builds the Dropbox API from DropboxHelper's client
 * and shows the current link state. The login button starts authentication, and onResume completes
 * it when the user comes back, then saves the session and refreshes the buttons.
 */
package ee.caltarel.screenshare.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.DropboxHelper;
import ee.caltarel.screenshare.R;

public class DropboxLoginFragment extends Fragment {

    Button loginButton, continueButton;
    /**
     * Mirrors whether the session is linked. updateLoginUi sets it in onActivityCreated, before
     * any click can read it.
     */
    Boolean loggedIn;
    DropboxAPI<AndroidAuthSession> dropboxSession;

    private FirebaseAnalytics analytics;

    public DropboxLoginFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = FirebaseAnalytics.getInstance(getActivity());
        this.analytics.setCurrentScreen(getActivity(), "DropboxLoginFragment", null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The buttons are looked up in the activity's view tree, which by this point contains this
        // fragment's inflated layout.
        loginButton = (Button) getActivity().findViewById(R.id.btnLogIn);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (loggedIn) {
                    logout();
                } else {
                    // Start the remote authentication
                    dropboxSession.getSession().startAuthentication(getActivity());
                }
            }
        });

        continueButton = (Button) getActivity().findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShareFragment shareFragment = new ShareFragment();
                Bundle bundle = new Bundle();
                // false marks the share as going over the internet. The transaction goes on the
                // back stack, so Back returns to this screen.
                bundle.putBoolean("isWifiShare", false);
                shareFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, shareFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });

        // We create a new AuthSession so that we can use the Dropbox API.
        dropboxSession = new DropboxAPI<>(DropboxHelper.createClient(getActivity()));

        updateLoginUi(dropboxSession.getSession().isLinked());
    }

    public void onResume() {

        super.onResume();

        // onResume runs after onActivityCreated, so dropboxSession is already built. When
        // authenticationSuccessful reports false, the buttons keep the state they already show.
        AndroidAuthSession session = dropboxSession.getSession();

        // The next part must be inserted in the onResume() method of the activity from which session.startAuthentication() was called, so
        // that Dropbox authentication completes properly.
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store it locally
                DropboxHelper.saveSession(getActivity(), session);

                // Update GUI to show logged in state
                updateLoginUi(true);

            } catch (IllegalStateException e) {
                // A failed finish leaves the link state and the buttons as they were and only
                // shows the message.
                showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Unlinks the live session before clearing the stored copy, so neither one keeps the old
     * credentials.
     */
    private void logout() {
        // Remove credentials from the session
        dropboxSession.getSession().unlink();

        // Clear our stored credentials
        DropboxHelper.clearSession(getActivity());

        // Change UI state to display logged out version
        updateLoginUi(false);
    }

    /**
     * When the account is not linked, Continue is dimmed to 40% opacity and disabled, so a share
     * cannot start without a Dropbox session.
     */
    private void updateLoginUi(boolean loggedIn_) {
        this.loggedIn = loggedIn_;

        if (loggedIn) {
            loginButton.setText(R.string.login_logout);
            continueButton.setAlpha(1f);
            continueButton.setEnabled(true);

        } else {
            loginButton.setText(R.string.login_login);
            continueButton.setAlpha(0.4f);
            continueButton.setEnabled(false);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        error.show();
    }
}
