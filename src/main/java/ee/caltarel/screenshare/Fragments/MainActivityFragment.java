/*
 * Runs the home screen: two buttons start hosting a screen share over wifi or over the internet,
 * two join one, and a fifth opens saved recordings. Hosting needs API 21. While SharingService
 * runs, the host button for the same kind of share reopens SharingFragment, and the other host
 * button only shows a message. On API 23 and up, the join buttons first need permission to write
 * to external storage: requestStoragePermission explains and asks, onRequestPermissionsResult
 * records which join was wanted, and onResume performs it. Most navigations may first show an ad,
 * and every one replaces the fragment container and adds a back stack entry.
 */
package ee.caltarel.screenshare.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.DropboxHelper;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.R;
import ee.caltarel.screenshare.Service.SharingService;

public class MainActivityFragment extends Fragment {

    /**
     * Set by onRequestPermissionsResult after a granted request. It is cleared by onResume once
     * that join has started, or by a denial.
     */
    private boolean pendingJoin = false;
    /**
     * Says which join pendingJoin stands for: true for wifi, false for internet. It is only read
     * while pendingJoin is true.
     */
    private boolean wifiShare;

    /**
     * Request codes passed to requestPermissions. The code that comes back tells
     * onRequestPermissionsResult which join button asked.
     */
    public static int wifiPermissionRequest = 44;
    public static int internetPermissionRequest = 45;

    private FirebaseAnalytics analytics;

    public MainActivityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

        this.analytics = FirebaseAnalytics.getInstance(getActivity());
        this.analytics.setCurrentScreen(getActivity(), "MainActivityFragment", null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button createScreenShare = (Button) getActivity().findViewById(R.id.startScreenShare);

        // Below API 21 the host buttons are only dimmed, not disabled, so a tap still reaches the
        // listener and shows the unsupported-version message.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            createScreenShare.setAlpha(0.4f);
        }

        createScreenShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // When no share is running, a new wifi share starts. Otherwise the running
                    // share is checked against the stored share type.
                    if(!ScreenShareHelper.isServiceRunning(getActivity(), SharingService.class)) {

                        // An ad is shown only when SubscriptionPrefs says one is due and one is
                        // already loaded. The show time is stored only in that case, so an ad that
                        // was not ready leaves the last-shown time unchanged, and navigation goes
                        // ahead either way.
                        if(SubscriptionPrefs.shouldShowAd(getActivity())){
                            if(Appodeal.isLoaded(1)){
                                SubscriptionPrefs.setAdsLastShown(getActivity(), System.currentTimeMillis());
                                logInterstitialAdEvent();
                                Appodeal.show(getActivity(), 1);
                            }
                        }

                        ShareFragment shareFragment = new ShareFragment();

                        Bundle bundle = new Bundle();
                        // true tells ShareFragment that this share runs over wifi.
                        bundle.putBoolean("isWifiShare", true);
                        shareFragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, shareFragment);
                        transaction.addToBackStack(null);

                        transaction.commit();
                    } else {
                        // A running wifi share is reopened with the share name stored for it. A
                        // running internet share blocks starting a wifi one.
                        if(ScreenShareHelper.getShareType(getActivity()).equals(ScreenShareHelper.connectionWifi)) {
                            SharingFragment sharingFragment = new SharingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("name", ScreenShareHelper.getShareName(getActivity()));
                            sharingFragment.setArguments(bundle);

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, sharingFragment);
                            transaction.addToBackStack(null);

                            transaction.commit();
                        } else {
                            Toast.makeText(getActivity(), "You already have active internet sharing going on. Please stop it if you want to start sharing over wifi network.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Sorry, but unfortunately screen sharing is not supported under Android version 21 due to Android limitations. Your Android version is: " + Build.VERSION.SDK_INT, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button createScreenShareInternet = (Button) getActivity().findViewById(R.id.startScreenShareInternet);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            createScreenShareInternet.setAlpha(0.4f);
        }

        createScreenShareInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(!ScreenShareHelper.isServiceRunning(getActivity(), SharingService.class)) {
                        // The network check comes before the ad, so without a connection only the
                        // message appears.
                        if (ScreenShareHelper.isNetworkAvailable(getActivity())) {

                            if(SubscriptionPrefs.shouldShowAd(getActivity())){
                                if(Appodeal.isLoaded(1)){
                                    SubscriptionPrefs.setAdsLastShown(getActivity(), System.currentTimeMillis());
                                    logInterstitialAdEvent();
                                    Appodeal.show(getActivity(), 1);
                                }
                            }

                            // A fresh Dropbox API object is built only to ask whether a session is
                            // linked. When it is not, DropboxLoginFragment comes first, and its
                            // Continue button later opens the same internet ShareFragment.
                            DropboxAPI<AndroidAuthSession> dropboxSession = new DropboxAPI<>(DropboxHelper.createClient(getActivity()));
                            boolean loggedIn = dropboxSession.getSession().isLinked();

                            if (loggedIn) {
                                ShareFragment shareFragment = new ShareFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isWifiShare", false);
                                shareFragment.setArguments(bundle);

                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_container, shareFragment);
                                transaction.addToBackStack(null);

                                transaction.commit();
                            } else {
                                DropboxLoginFragment dropboxFragment = new DropboxLoginFragment();
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_container, dropboxFragment);
                                transaction.addToBackStack(null);

                                transaction.commit();
                            }
                        } else {
                            Toast.makeText(getActivity(), "You are not connected to internet. Please connect first and then try again.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Mirrors the wifi case: a running internet share is reopened, and a
                        // running wifi share blocks this one.
                        if(ScreenShareHelper.getShareType(getActivity()).equals(ScreenShareHelper.connectionInternet)) {
                            SharingFragment sharingFragment = new SharingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("name", ScreenShareHelper.getShareName(getActivity()));
                            sharingFragment.setArguments(bundle);

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_container, sharingFragment);
                            transaction.addToBackStack(null);

                            transaction.commit();
                        } else {
                            Toast.makeText(getActivity(), "You already have active wifi sharing going on. Please stop it if you want to start sharing over internet.", Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), "Sorry, but unfortunately screen sharing is not supported under Android version 21 due to Android limitations. Your Android version is: " + Build.VERSION.SDK_INT, Toast.LENGTH_LONG).show();
                }
            }
        });

        Button wifiJoin = (Button) getActivity().findViewById(R.id.joinScreenShare);
        wifiJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permission checks apply only from API 23, so older versions join
                // straight away.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // true selects the wifi request code, so a grant later leads to
                        // startWifiJoin.
                        requestStoragePermission(true);
                    } else {
                        startWifiJoin();
                    }

                } else {
                    startWifiJoin();
                }

            }
        });

        Button internetJoin = (Button) getActivity().findViewById(R.id.joinScreenShareInternet);
        internetJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // false selects the internet request code, so a grant later leads to
                        // startInternetJoin.
                        requestStoragePermission(false);
                    } else {
                        startInternetJoin();
                    }

                } else {
                    startInternetJoin();
                }
            }
        });

        Button savedSessions = (Button) getActivity().findViewById(R.id.savedSessions);

        // The saved sessions button works only if the recording directory holds at least one MP4
        // file when this runs. Otherwise it is made invisible but still keeps its place in the
        // layout.
        if(ScreenShareHelper.listMp4Files(ScreenShareHelper.getRecordingDirectory(getActivity())).size() > 0) {
            savedSessions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(SubscriptionPrefs.shouldShowAd(getActivity())){
                        if(Appodeal.isLoaded(1)){
                            SubscriptionPrefs.setAdsLastShown(getActivity(), System.currentTimeMillis());
                            logInterstitialAdEvent();
                            Appodeal.show(getActivity(), 1);
                        }
                    }

                    SavedSessionsFragment savedSessionsFragment = new SavedSessionsFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, savedSessionsFragment);
                    transaction.addToBackStack(null);

                    transaction.commit();
                }
            });
        } else {
            savedSessions.setVisibility(View.INVISIBLE);
        }

        //Check if the cleanup is due.
        if(DropboxHelper.isCleanupDue(getActivity())){
            DropboxHelper.startCleanup(getActivity());
        }
    }

    /**
     * Logs a select-content analytics event with a fixed item name and id. Every caller invokes it
     * right before showing an ad.
     */
    private void logInterstitialAdEvent(){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Ad type");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Interstitial Ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Interstitial Ad");
        this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Shows a rationale dialog with a single OK button. Only OK calls requestPermissions, so
     * dismissing the dialog any other way asks for nothing and sets no pending join.
     */
    private void requestStoragePermission(final boolean wifi){

        final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The request code carries the wifi or internet choice through the system permission
        // dialog to onRequestPermissionsResult.
        final int requestCode = wifi ? wifiPermissionRequest : internetPermissionRequest;

        // Provide additional rationale to the user.
        String message;
        String title = "App permissions";

        message = "This app needs external storage permission to temporary save shared screen content into your device. Android system uses it as buffer for rendering screen content.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(message).setTitle(title);

        // The fragment's own requestPermissions is used, so the result is delivered to this
        // fragment's onRequestPermissionsResult.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //Request user for permissions
                requestPermissions( permissions,
                    requestCode);
            }
        });

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is checked, because exactly one permission is requested. A grant
        // only records the pending join, and the join itself runs in onResume, which follows once
        // the permission dialog closes. A grant with any other request code changes nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == wifiPermissionRequest) {
                pendingJoin = true;
                wifiShare = true;

            } else if (requestCode == internetPermissionRequest) {
                pendingJoin = true;
                wifiShare = false;
            }
        } else {
            // A denial, or an empty result array as when the request is interrupted, drops any
            // pending join and explains how to allow the permission.
            pendingJoin = false;
            Toast.makeText(this.getActivity(), "You denied permission for writing into external storage. Please press join button again and allow access to write into external storage !\n\nIf you accidentally selected don't show it again and denied, you can reset it by going: Settings->Applications->Application manager->Screen Share->Permissions and turn on (allow) permissions.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Check after returning from the permission request
        if(this.pendingJoin) {
            if(wifiShare) {
                startWifiJoin();
            } else {
                startInternetJoin();
            }
            // The flag is cleared once the join has started, so a later resume does not repeat it.
            this.pendingJoin = false;
        }
    }

    /**
     * Shows an ad if one is due and loaded, then opens JoinFragment for an internet share.
     * startWifiJoin differs only in passing true for isWifiShare.
     */
    private void startInternetJoin() {

        if(SubscriptionPrefs.shouldShowAd(getActivity())){
            if(Appodeal.isLoaded(1)){
                SubscriptionPrefs.setAdsLastShown(getActivity(), System.currentTimeMillis());
                logInterstitialAdEvent();
                Appodeal.show(getActivity(), 1);
            }
        }

        JoinFragment joinFragment = new JoinFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isWifiShare", false);
        joinFragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, joinFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Reached directly when the permission is already held or not needed, or from onResume after a
     * grant.
     */
    private void startWifiJoin() {

        if(SubscriptionPrefs.shouldShowAd(getActivity())){
            if(Appodeal.isLoaded(1)){
                SubscriptionPrefs.setAdsLastShown(getActivity(), System.currentTimeMillis());
                logInterstitialAdEvent();
                Appodeal.show(getActivity(), 1);
            }
        }

        JoinFragment joinFragment = new JoinFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isWifiShare", true);
        joinFragment.setArguments(bundle);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, joinFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }
}
