/*
 * Collects the options for a screen sharing session, passes them to SharingFragment, and runs the
 * paid features: a rewarded video that adds usage seconds and a Google Play subscription purchase.
 * onCreate binds the billing service and makes a random payload. onActivityCreated fills the views
 * and wires the buttons. A purchase started from the subscription dialog returns through
 * onActivityResult, which checks the product id and the payload before marking the user as
 * subscribed. The isWifiShare argument decides whether usage time limits apply. onStart matches
 * the stored share status against whether SharingService is actually running.
 */
package ee.caltarel.screenshare.Fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.firebase.analytics.FirebaseAnalytics;

import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.R;
import ee.caltarel.screenshare.Service.SharingService;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends Fragment {

    /**
     * View references are all assigned in onActivityCreated and are null before it runs.
     */
    EditText shareNameInput;
    EditText sharePassInput;
    EditText startDelayInput;
    Button setupButton;
    Button rewardButton;
    Button subscriptionButton;
    TextView secondsLeftText;
    CheckBox showFaceCheck;
    CheckBox soundCheck;
    CheckBox showLogoCheck;
    CheckBox saveSessionCheck;
    TextView nameHintView;
    TextView passHintView;
    /**
     * Clamped start delay in seconds, 0 to 180; it is recomputed on every setup click.
     */
    int startDelay;
    /**
     * Read from the isWifiShare argument and defaults to true; false selects internet sharing,
     * which is time limited for users without a subscription.
     */
    Boolean wifiShare;

    /**
     * Set and cleared only by billingConnection; it is null until the asynchronous bind completes
     * and after the service disconnects.
     */
    IInAppBillingService billingService;
    /**
     * Random 15-character developer payload, made once per onCreate. It is sent with the buy
     * request and must come back unchanged in the purchase data before the subscription is
     * accepted. A recreated fragment holds a different payload from the one it sent.
     */
    String payload;

    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    // Create service connection to Google billing service
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Clearing the field tells onDestroy that no live binding is held.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Wraps the raw binder in the AIDL interface that the buy dialog calls.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Establish a bounded connection with billing service
        Intent billingService = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package means only that app can answer the bind.
        billingService.setPackage("com.android.vending");
        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        this.getActivity().bindService(billingService, billingConnection, Context.BIND_AUTO_CREATE);

        // Create payload to protect against fake purchases
        payload = SubscriptionPrefs.randomString(15);

        analytics = FirebaseAnalytics.getInstance(this.getActivity());

        analytics.setCurrentScreen(this.getActivity(), "ShareFragment", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Set up inputs with stored values if they exist
        nameHintView = (TextView)this.getActivity().findViewById(R.id.name_hint);
        // Both hint labels open an informational dialog whose only button closes it.
        nameHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(ShareFragment.this.getActivity())
                        .setTitle("Session name")
                        .setMessage("Set a name for screen sharing session. It will be shown to those who want to join your screen sharing session so they can identify right session. Max length 25 characters.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        passHintView = (TextView)this.getActivity().findViewById(R.id.pass_hint);
        passHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(ShareFragment.this.getActivity())
                        .setTitle("Password")
                        .setMessage("Set a password to protect your screen share session. Joiners have to insert password before they are allowed to see screen shared by you. Optional field.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Views are found through the activity, which works because onActivityCreated runs after
        // this fragment's layout has been attached.
        shareNameInput = (EditText)this.getActivity().findViewById(R.id.input_share_name);
        sharePassInput = (EditText)this.getActivity().findViewById(R.id.input_share_pass);
        showFaceCheck = (CheckBox)this.getActivity().findViewById(R.id.cb_ShowFace);
        // The checkboxes and the delay field start from the values stored by ScreenShareHelper, so
        // the form shows the last used settings.
        showFaceCheck.setChecked(ScreenShareHelper.isShowFace(this.getActivity()));
        soundCheck = (CheckBox)this.getActivity().findViewById(R.id.cb_Sound);
        soundCheck.setChecked(ScreenShareHelper.isSoundOn(this.getActivity()));
        showLogoCheck = (CheckBox)this.getActivity().findViewById(R.id.cb_Show_Logo);
        showLogoCheck.setChecked(ScreenShareHelper.isShowLogo(this.getActivity()));
        saveSessionCheck = (CheckBox)this.getActivity().findViewById(R.id.cb_Save_Session);
        saveSessionCheck.setChecked(ScreenShareHelper.isSaveSession(this.getActivity()));
        startDelayInput = (EditText)this.getActivity().findViewById(R.id.start_delay);
        startDelayInput.setText(String.valueOf(ScreenShareHelper.getStartDelay(this.getActivity())));
        // getArguments must not be null here, so the fragment has to be created with a Bundle; if
        // the key is missing, Wi-Fi mode is assumed.
        wifiShare = this.getArguments().getBoolean("isWifiShare", true);

        // Internet mode only changes the heading text; the rest of the layout is shared.
        if (!wifiShare) {
            TextView textView = (TextView)this.getActivity().findViewById(R.id.textView);
            textView.setText(R.string.configuration_internet);
        }

        // Set up main button
        setupButton = (Button)this.getActivity().findViewById(R.id.btnSetUp);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Prevent internet sharing when out of seconds and not subscribed
                if (!wifiShare &&
                        !SubscriptionPrefs.isSubscribed(ShareFragment.this.getActivity()) &&
                        SubscriptionPrefs.getUsageTimeLeft(ShareFragment.this.getActivity()) == 0) {
                    Toast.makeText(ShareFragment.this.getActivity(),
                            R.string.money_out_of_seconds, Toast.LENGTH_LONG).show();

                    return;
                }

                SharingFragment sharingFragment = new SharingFragment();
                Bundle datapass = new Bundle();

                // The name is trimmed and capped at 25 characters; the password is passed on
                // unchanged and may be empty.
                datapass.putString("name", trimSessionName(shareNameInput.getText().toString()));
                datapass.putString("pass", sharePassInput.getText().toString());
                datapass.putBoolean("showFace", showFaceCheck.isChecked());
                datapass.putBoolean("soundOn", soundCheck.isChecked());
                datapass.putBoolean("showLogo", showLogoCheck.isChecked());
                datapass.putBoolean("saveSession", saveSessionCheck.isChecked());
                datapass.putBoolean("isWifiShare", wifiShare);

                try {
                    // Worked cases: "-5" and "0" give 0, "45" gives 45, "500" gives 180, and an
                    // empty or non-numeric field throws and gives 0.
                    int startDelayValue = Integer.parseInt(startDelayInput.getText().toString());

                    if (startDelayValue < 1) {
                        startDelay = 0;
                    } else if (startDelayValue > 180) {
                        startDelay = 180;
                    } else {
                        startDelay = startDelayValue;
                    }
                } catch (NumberFormatException ex) {
                    startDelay = 0;
                }
                datapass.putInt("startDelay", startDelay);

                sharingFragment.setArguments(datapass);
                // Replacing the container and adding the change to the back stack lets Back return
                // to this form; onStart pops back again if a session is already running.
                FragmentTransaction transaction = ShareFragment.this.getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.fragment_container, sharingFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Set on click listener for reward button
        secondsLeftText = (TextView)this.getActivity().findViewById(R.id.txtSecondsLeft);
        // The text is set only here, so seconds added by a finished reward video appear only after
        // the view is built again.
        secondsLeftText.setText(SubscriptionPrefs.describeTimeLeft(this.getActivity()));
        rewardButton = (Button)this.getActivity().findViewById(R.id.btnShowReward);
        rewardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The ad is logged to analytics and shown only when Appodeal reports one loaded;
                // otherwise the tap does nothing.
                if (Appodeal.isLoaded(128)) {

                    Bundle buttonPressInfo = new Bundle();
                    buttonPressInfo.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Ad type");
                    buttonPressInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Reward Ad");
                    buttonPressInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Reward Ad");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, buttonPressInfo);

                    Appodeal.show(ShareFragment.this.getActivity(), 128);
                }
            }
        });

        // Set on click listener for subscription button
        subscriptionButton = (Button)this.getActivity().findViewById(R.id.btnBuySubscription);
        subscriptionButton.setText(R.string.money_get_subscription);
        subscriptionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ShareFragment.this.getActivity());
                builder.setMessage("You have a chance to buy a subscription to become premium user. It costs only approximately 2 euros/dollars per month, but you will get following benefits:\n1) No more ads will be shown for you\n2) You will get unlimited usage of internet share functionality");
                builder.setTitle("Buy a subscription");
                builder.setPositiveButton(R.string.dialog_buy, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Get intent for subscription
                            Bundle buyIntentBundle = billingService.getBuyIntent(3,
                                    ShareFragment.this.getActivity().getPackageName(),
                                    SubscriptionPrefs.subsSku, SubscriptionPrefs.subsType, payload);
                            // The response bundle holds a PendingIntent for the Play purchase
                            // screen; it is used only when the response code equals resultOk.
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable(SubscriptionPrefs.buyIntentKey);

                            // Continue if the request succeeded
                            if (buyIntentBundle.getInt(SubscriptionPrefs.responseCodeKey) == SubscriptionPrefs.resultOk) {

                                // Started through the fragment so the result reaches this
                                // fragment's onActivityResult with request code resultCodeDefault.
                                ShareFragment.this.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        SubscriptionPrefs.resultCodeDefault, new Intent(), 0, 0, 0, null);
                            }

                        } catch (RemoteException e) {

                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {

                            e.printStackTrace();
                        } catch(Exception e) {

                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Hide reward button and subscription button for users who have subscription
        if(SubscriptionPrefs.isSubscribed(this.getActivity())) {

            hideRewardAndSubscription();
        } else {

            // Hide seconds left and reward button for wifi sharing
            if (wifiShare) {
                secondsLeftText.setVisibility(View.INVISIBLE);
                rewardButton.setEnabled(false);
                rewardButton.setVisibility(View.INVISIBLE);

            } else if (!Appodeal.isLoaded(128)) {

                rewardButton.setVisibility(View.INVISIBLE);
            } else {

                // Callbacks are registered only when an ad is already loaded at this moment.
                Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                    @Override
                    public void onRewardedVideoLoaded() {

                        // Shows the button again when another ad finishes loading.
                        rewardButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRewardedVideoFailedToLoad() {

                    }

                    @Override
                    public void onRewardedVideoShown() {

                    }

                    @Override
                    public void onRewardedVideoFinished(int amount, String name) {

                        // Add 2 minutes when video ad is finished
                        int timeLeft = SubscriptionPrefs.getUsageTimeLeft(ShareFragment.this.getActivity());
                        // Reads the stored counter and writes it back with 120 seconds added, so
                        // 30 seconds left becomes 150.
                        SubscriptionPrefs.setUsageTimeLeft(ShareFragment.this.getActivity(), timeLeft + 120);
                    }

                    @Override
                    public void onRewardedVideoClosed(boolean finished) {

                    }
                });
            }

            // If billing is not supported then hide subscription button
            if (!SubscriptionPrefs.isBillingSupported(this.getActivity())) {

                subscriptionButton.setEnabled(false);
                subscriptionButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only purchase results are handled here; other request codes are ignored.
        if (requestCode == SubscriptionPrefs.resultCodeDefault) {

            // These are the purchase response extras from Play billing; only the purchase data is
            // read below.
            int response = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Continue if the purchase flow succeeded
            if (resultCode == Activity.RESULT_OK) {

                // Malformed purchase data, or a missing productId or developerPayload key, throws
                // JSONException, which is reported as a failed purchase.
                try {
                    // Get Product ID of purchasable item
                    JSONObject purchaseDataObject = new JSONObject(purchaseData);
                    // If product id and developers payload is valid then add subscription
                    if (purchaseDataObject.getString("productId").equals(SubscriptionPrefs.subsSku) &&
                            purchaseDataObject.getString("developerPayload").equals(payload)) {

                        // Saves the subscription flag, then hides the paid controls at once
                        // without waiting for the view to be rebuilt.
                        SubscriptionPrefs.setSubscription(this.getActivity(), true);
                        hideRewardAndSubscription();
                        Toast.makeText(this.getActivity(), R.string.money_success_buy, Toast.LENGTH_LONG).show();
                    } else {

                        Toast.makeText(this.getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
                    }
                } catch(JSONException e) {

                    Toast.makeText(this.getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {

                Toast.makeText(this.getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Hide all unnecesary objects which are related to premium user money stuff
    public void hideRewardAndSubscription() {

        // INVISIBLE keeps the controls' layout space, unlike GONE; disabling the buttons also
        // stops taps on them.
        secondsLeftText.setVisibility(View.INVISIBLE);
        rewardButton.setEnabled(false);
        rewardButton.setVisibility(View.INVISIBLE);
        subscriptionButton.setEnabled(false);
        subscriptionButton.setVisibility(View.INVISIBLE);
    }

    // Check if session name length is over 25 and cut it if necessary
    private String trimSessionName(String name) {
        // Trimming happens before the length check, so surrounding spaces do not count: "  abc  "
        // becomes "abc", and a 30-character name keeps characters 0 to 24.
        String result = name.trim();

        if (result.length() > 25) {

            return result.substring(0, 25);
        } else {

            return result;
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // The service check and the stored status together choose one of three cases. A live
        // session returns to the sharing screen. A running service with any other status is
        // stopped. No service means the status is reset to stopped.
        if (ScreenShareHelper.isServiceRunning(this.getActivity(), SharingService.class) &&
                ScreenShareHelper.getShareStatus(this.getActivity()).equals(ScreenShareHelper.statusRunning)) {
            // In case sharing service is running and share status is 'running'
            getFragmentManager().popBackStackImmediate();

        } else if (ScreenShareHelper.isServiceRunning(this.getActivity(), SharingService.class)) {
            // In case share service is running but share status is NOT 'running'
            Intent shareServiceIntent = new Intent(this.getActivity(), SharingService.class);
            // Stopping the service brings the stored status back in line with the fact that no
            // session is live.
            this.getActivity().stopService(shareServiceIntent);
        } else {
            // In case sharing service is not running, mark share status as stopped
            ScreenShareHelper.setShareStatus(this.getActivity(), ScreenShareHelper.statusStopped);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (billingService != null) {
            // Unbinds only while a connected service reference is held.
            this.getActivity().unbindService(billingConnection);
        }
    }
}
