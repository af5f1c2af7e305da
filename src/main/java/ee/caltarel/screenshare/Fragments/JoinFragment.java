/*
 * Lists screen-sharing sessions the user can join and opens JoinerActivity for the chosen one.
 * Sessions come either from DNS-SD discovery on the local network or from a Firebase Realtime
 * Database node; the isWifiShare argument picks one source in onActivityCreated. Each source fills
 * its own collection (discoveredServices or sessions) and rebuilds the RadioGroup on the UI
 * thread. Every radio button carries the session's details in its text and tag, so the join
 * handler can split them back out of selectedSession. Internet joins use a stored time allowance
 * unless the user is subscribed; rewarded videos add time, and a billing service bound in onCreate
 * sells the subscription, whose result arrives in onActivityResult. onStop detaches the database
 * listener, onStart restarts the chosen source after a stop, and onDestroy stops discovery and
 * unbinds billing.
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
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ee.caltarel.screenshare.Framework.ScreenShareHelper;
import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.JoinerActivity;
import ee.caltarel.screenshare.R;
import ee.caltarel.screenshare.session.ScreenSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinFragment extends Fragment {
    /**
     * Read from the fragment arguments in onActivityCreated, defaulting to true; it fixes the
     * session source for the fragment's life and skips the time-allowance check for local joins.
     */
    Boolean isWifiShare;
    Button joinButton, rewardButton, subscribeButton;
    RadioGroup sessionsGroup;
    /**
     * Holds the checked button's text and tag joined by ":"; the empty string means nothing is
     * chosen. The refresh methods compare rebuilt buttons against it so the same entry stays
     * checked after a rebuild.
     */
    String selectedSession;
    /**
     * Binding is asynchronous, so billingService stays null until the connection callback runs and
     * becomes null again after a disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    IInAppBillingService billingService;
    DatabaseReference sessionsRef;
    DatabaseReference rootRef;
    /**
     * Keyed by database child key and holds only active sessions; addSession ignores keys it
     * already has.
     */
    Map<String, ScreenSession> sessions;
    List<NsdServiceInfo> discoveredServices;
    ChildEventListener sessionListener;
    NsdManager nsdManager;
    NsdManager.DiscoveryListener discoveryListener;
    NsdManager.ResolveListener resolveListener;
    /**
     * cleanupEnabled is decided once per startFirebaseListening call; wasStopped is set by onStop
     * so onStart knows to restart the source; subscribed is cached from SubscriptionPrefs.
     */
    boolean cleanupEnabled = false, wasStopped, subscribed;
    /**
     * Fresh 15-character value for each fragment creation; it is sent with the buy request and
     * must come back unchanged in the purchase data checked by onActivityResult.
     */
    String developerPayload;
    /**
     * Maps creation time to child key; two sessions with the same timestamp share one entry, and
     * the later key overwrites the earlier one.
     */
    HashMap<Long, String> timestampedSessions;
    TextView secondsLeftView;
    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join, parent, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the billing service if needed; the purchase dialog depends on
        // this binding having completed.
        getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        developerPayload = SubscriptionPrefs.randomString(15);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "JoinFragment", null);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // getArguments() must be non-null here, or this line throws.
        isWifiShare = getArguments().getBoolean("isWifiShare", true);
        selectedSession = "";
        sessionsGroup = (RadioGroup) getActivity().findViewById(R.id.sessionsRadioGroup);
        sessionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When no button matches the id, the handler returns and the previous selection is
                // kept.
                RadioButton checkedButton = (RadioButton) getActivity().findViewById(checkedId);
                if (checkedButton == null) {
                    return;
                }
                selectedSession = checkedButton.getText() + ":" + checkedButton.getTag();
            }
        });
        if (isWifiShare) {
            startNsdDiscovery();
        } else {
            startFirebaseListening();
        }
        joinButton = (Button) getActivity().findViewById(R.id.btnJoin);
        // Stays disabled until addSession or addDiscoveredService adds the first entry.
        joinButton.setEnabled(false);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSession.equals("")) {
                    return;
                }
                // Only internet joins are limited, and only when the allowance is exactly zero.
                if (!isWifiShare && !subscribed && SubscriptionPrefs.getUsageTimeLeft(getActivity()) == 0) {
                    Toast.makeText(getActivity(), R.string.money_out_of_seconds, Toast.LENGTH_LONG).show();
                    return;
                }
                // The part count tells the source apart: 3 parts for a local service and 4 for an
                // internet session. Any other count, such as from a name with an extra ":",
                // matches neither branch and the click does nothing.
                String[] values = selectedSession.split(":");
                if (values.length == 3) { //this query is for wifi share
                    String name, ip, port, joinerName, password = "";
                    name = values[0];
                    ip = values[1];
                    port = values[2];
                    joinerName = ScreenShareHelper.getJoinerName(getActivity());
                    // The " *" suffix comes from toDisplayName or formatSessionName and marks a
                    // password-protected session; the dialog asks for it.
                    if (name.endsWith(" *")) { //has password
                        showJoinDialog(true, true, name, ip, port, joinerName, password, "", "");
                    } else {
                        // With no saved joiner name, the dialog asks for one before joining.
                        if (joinerName.equals("")) {
                            showJoinDialog(true, false, name, ip, port, joinerName, password, "", "");
                        } else {
                            joinWifiSession(name, ip, port, joinerName, password);
                        }
                    }
                } else if (values.length == 4) {
                    String sessionName, sessionKey, joinerName, soundOn, passwordHashExpected;
                    sessionName = values[0];
                    sessionKey = values[1];
                    passwordHashExpected = values[2];
                    soundOn = values[3];
                    joinerName = ScreenShareHelper.getJoinerName(getActivity());
                    // The stored value is decrypted only to test whether it is empty; the hash
                    // itself is passed on so the dialog can compare against it.
                    String decrypted = ScreenShareHelper.decrypt(passwordHashExpected);
                    if (!decrypted.equals("")) { //session has a password
                        showJoinDialog(false, true, sessionName, "", "", joinerName, sessionKey, soundOn, passwordHashExpected);
                    } else {
                        if (joinerName.equals("")) {
                            showJoinDialog(false, false, sessionName, "", "", joinerName, sessionKey, soundOn, passwordHashExpected);
                        } else {
                            // Any soundOn value other than "on" becomes false.
                            joinInternetSession(sessionName, sessionKey, joinerName, "", Boolean.valueOf(soundOn.equals("on")));
                        }
                    }
                }
            }
        });
        secondsLeftView = (TextView) getActivity().findViewById(R.id.txtSecondsLeft);
        secondsLeftView.setText(SubscriptionPrefs.describeTimeLeft(getActivity()));
        rewardButton = (Button) getActivity().findViewById(R.id.btnShowReward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless a rewarded video is already loaded; the analytics event is
                // logged before the ad is shown.
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Ad type");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Reward Ad");
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "Reward Ad");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    Appodeal.show(getActivity(),
                            Appodeal.REWARDED_VIDEO);
                }
            }
        });
        subscribeButton = (Button) getActivity().findViewById(R.id.btnBuySubscription);
        subscribeButton.setText(R.string.money_get_subscription);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("You have a chance to buy a subscription to become premium user. It costs only approximately 2 euros/dollars per month, but you will get following benefits:\n" +
                        "1) No more ads will be shown for you\n" +
                        "2) You will get unlimited usage of internet share functionality");
                alert.setTitle("Buy a subscription");
                alert.setPositiveButton(R.string.dialog_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Asks the bound billing service for a purchase intent with API
                            // version 3; the payload ties the result to this fragment instance.
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(),
                                    SubscriptionPrefs.subsSku, SubscriptionPrefs.subsType, developerPayload);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable(SubscriptionPrefs.buyIntentKey);
                            int response = buyIntentBundle.getInt(SubscriptionPrefs.responseCodeKey);
                            // Any other response code leaves the dialog closed without feedback.
                            // Exceptions are only printed.
                            if (response == SubscriptionPrefs.resultOk) {
                                startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        SubscriptionPrefs.resultCodeDefault, new Intent(), 0, 0, 0, null);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
        // Subscribers lose all purchase controls. For everyone else, local sharing also hides the
        // time and reward controls because local joins are never time-limited.
        if (SubscriptionPrefs.isSubscribed(getActivity())) {
            subscribed = true;
            hidePurchaseControls();
        } else {
            if (isWifiShare) {
                secondsLeftView.setVisibility(View.INVISIBLE);
                rewardButton.setEnabled(false);
                rewardButton.setVisibility(View.INVISIBLE);
            } else {
                // Reward callbacks are registered only when an ad is already loaded; otherwise the
                // button stays hidden for this view.
                if (!Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    rewardButton.setVisibility(View.INVISIBLE);
                } else {
                    Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                        @Override
                        public void onRewardedVideoLoaded() {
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
                            int currentLeft = SubscriptionPrefs.getUsageTimeLeft(getActivity());
                            // Each finished video adds 120 seconds, so 30 seconds left becomes
                            // 150. The time-left label is not refreshed here.
                            SubscriptionPrefs.setUsageTimeLeft(getActivity(), currentLeft + (60 * 2));
                        }

                        @Override
                        public void onRewardedVideoClosed(boolean finished) {

                        }
                    });
                }
            }
            // The subscribe button is also hidden when SubscriptionPrefs reports that billing is
            // unsupported.
            if (!SubscriptionPrefs.isBillingSupported(getActivity())) {
                subscribeButton.setEnabled(false);
                subscribeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void hidePurchaseControls() {
        secondsLeftView.setVisibility(View.INVISIBLE);
        rewardButton.setEnabled(false);
        rewardButton.setVisibility(View.INVISIBLE);
        subscribeButton.setEnabled(false);
        subscribeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request started from the buy dialog is handled. The response code and
        // signature are read but not used below.
        if (requestCode == SubscriptionPrefs.resultCodeDefault) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productid = jo.getString("productId");
                    // The purchase counts only when both the product id and the echoed developer
                    // payload match; anything else is reported as a failed buy.
                    if (productid.equals(SubscriptionPrefs.subsSku) && jo.getString("developerPayload").equals(developerPayload)) {
                        SubscriptionPrefs.setSubscription(getActivity(), true);
                        hidePurchaseControls();
                        Toast.makeText(getActivity(), R.string.money_success_buy, Toast.LENGTH_LONG).show();

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Purchase");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "subscription");
                        params.putDouble("price", 1.99);

                        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
                    } else {
                        Toast.makeText(getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Toast.makeText(getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), R.string.money_failed_buy, Toast.LENGTH_LONG).show();
            }
        }
    }

    //Firebase start
    private void startFirebaseListening() {
        // A new map on every start, so after a stop and restart the list is rebuilt from the
        // listener's fresh onChildAdded calls.
        sessions = new HashMap<>();
        rootRef = FirebaseDatabase.getInstance().getReference();
        sessionsRef = ScreenShareHelper.getSessionsRef(rootRef).getRef();
        // Cleanup of stale database entries runs only when randomNumber returns 1.
        int j = ScreenShareHelper.randomNumber(1);
        if (j == 1) {
            cleanupEnabled = true;
        }
        sessionListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String prevKey) {
                try {
                    ScreenSession session = dataSnapshot.getValue(ScreenSession.class);
                    if (cleanupEnabled) {
                        // With cleanup on, children whose active flag is missing or false are
                        // deleted from the database.
                        if (session.sessionActive == null || !session.sessionActive) {
                            ScreenShareHelper.deleteSession(rootRef, dataSnapshot.getKey());
                        } else {
                            if (timestampedSessions == null) {
                                timestampedSessions = new HashMap<>();
                            }
                            timestampedSessions.put(session.getTimestampCreatedLong(), dataSnapshot.getKey());
                            // Pruning needs at least two timestamps, because age is measured
                            // against the newest one.
                            if (timestampedSessions.size() > 1) {
                                deleteOldSessions(timestampedSessions);
                            }
                        }
                    }
                    // A null flag throws here, and the empty catch drops that child silently.
                    if (session.sessionActive) {
                        addSession(session, dataSnapshot.getKey());
                    }
                } catch (Exception e) {
                }
            }

            // removes sessions created more than three hours before the newest one
            private void deleteOldSessions(HashMap<Long, String> timestampedSessions) {
                // Example: with timestamps 20000000 and 9000000, latest is 20000000 and the cutoff
                // is 9200000, so the 9000000 session is deleted.
                Long latest = 0L;
                for (Map.Entry<Long, String> entry : timestampedSessions.entrySet()) {
                    latest = (entry.getKey() > latest) ? entry.getKey() : latest;
                }
                for (Map.Entry<Long, String> entry : timestampedSessions.entrySet()) {
                    if (entry.getKey() < latest - 10800000L) {
                        ScreenShareHelper.deleteSession(rootRef, entry.getValue());
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String prevKey) {
                try {
                    ScreenSession session = dataSnapshot.getValue(ScreenSession.class);
                    // Only deactivation is handled; a session that changes to active is not added
                    // here.
                    if (!session.sessionActive) {
                        sessions.remove(dataSnapshot.getKey());
                        // getActivity() is null once the fragment is detached, so this throws and
                        // is only printed by the catch.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSessionList();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Unknown keys are harmless, because HashMap.remove ignores missing keys.
                sessions.remove(dataSnapshot.getKey());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSessionList();
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
        // Firebase delivers onChildAdded for every existing child first, then for later additions.
        sessionsRef.addChildEventListener(sessionListener);
    }

    /**
     * Serves both sources: isWifi picks which join method runs, and the host and port or the key,
     * sound flag and hash are passed through unchanged.
     */
    private void showJoinDialog(final boolean isWifi, boolean hasPassword, final String sessionName, final String sessionHost, final String sessionPort,
                                String joinerName, final String sessionKey, final String soundOn, final String expectedPassHash) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogContent = inflater.inflate(R.layout.join_dialog, null);
        final EditText usernameInput = (EditText) dialogContent.findViewById(R.id.username);
        usernameInput.setText(joinerName);
        final EditText passwordInput = (EditText) dialogContent.findViewById(R.id.password);
        // INVISIBLE keeps the password field's space in the layout while hiding it.
        if (!hasPassword) {
            passwordInput.setVisibility(View.INVISIBLE);
        }
        alert.setView(dialogContent);
        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed name is saved so that later joins can skip the dialog.
                ScreenShareHelper.setJoinerName(getActivity(), usernameInput.getText().toString());
                if (isWifi) {
                    // Local passwords are passed on as typed; no check is made here.
                    joinWifiSession(sessionName, sessionHost, sessionPort, usernameInput.getText().toString(),
                            hasPassword ? passwordInput.getText().toString() : "");
                } else {
                    if (hasPassword) {
                        // Internet passwords are checked locally by encrypting the input and
                        // comparing it with the stored hash; a mismatch only shows a toast.
                        String encrypted = ScreenShareHelper.encrypt(passwordInput.getText().toString());
                        if (encrypted.equals(expectedPassHash)) {
                            joinInternetSession(sessionName, sessionKey, usernameInput.getText().toString(), passwordInput.getText().toString(),
                                    Boolean.valueOf(soundOn.equals("on")));
                        } else {
                            Toast.makeText(getActivity(), "You entered wrong password !", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        joinInternetSession(sessionName, sessionKey, usernameInput.getText().toString(), "",
                                Boolean.valueOf(soundOn.equals("on")));
                    }
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Duplicate keys return early, so repeated onChildAdded calls for the same child do not
     * trigger a rebuild.
     */
    private void addSession(final ScreenSession session, final String sessionKey) {
        if (sessions.containsKey(sessionKey)) {
            return;
        }
        sessions.put(sessionKey, session);
        // UI updates are posted to the main thread because the caller may be on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joinButton.setEnabled(true);
                refreshSessionList();
            }
        });
    }

    private void refreshSessionList() {
        // The whole group is rebuilt from the map on each change; a HashMap gives no stable order
        // between rebuilds.
        sessionsGroup.removeAllViews();
        if (sessions.size() == 0) {
            joinButton.setEnabled(false);
        } else {
            for (Map.Entry<String, ScreenSession> entry : sessions.entrySet()) {
                RadioButton rb = new RadioButton(getActivity());
                String compoundSessionName = formatSessionName(entry.getValue().sessionName, entry.getValue().sessionPass);
                rb.setText(compoundSessionName);
                // The tag is "key:hash:on|off", which gives the four-part selection string parsed
                // by the join handler.
                String tag = entry.getKey() + ":" + entry.getValue().sessionPass + ":" +
                        (entry.getValue().soundOn ? "on" : "off");
                rb.setTag(tag);
                // The entry that was selected before the rebuild is re-checked by comparing the
                // full text and tag string.
                if ((compoundSessionName + ":" + tag).equals(selectedSession)) {
                    rb.setChecked(true);
                }
                sessionsGroup.addView(rb);
            }
        }
    }

    //Firebase end
    //Nsd Start
    private void startNsdDiscovery() {
        // Each call replaces the list and both listeners, so earlier discovery results are
        // dropped.
        nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
        discoveredServices = new ArrayList<>();
        createDiscoveryListener();
        createResolveListener();
        // Browses DNS-SD for "_http._tcp." services; results arrive through discoveryListener.
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    /**
     * A service counts as new only if no stored entry has both the same name and the same port.
     */
    public void addDiscoveredService(NsdServiceInfo serviceInfo) {
        //filter discovered services
        for (NsdServiceInfo service :
                discoveredServices) {
            if (service.getServiceName().equals(serviceInfo.getServiceName()) && service.getPort() == serviceInfo.getPort()) {
                return;
            }
        }
        discoveredServices.add(serviceInfo);
        try {
            // Throws if getActivity() is null; the catch only prints the exception.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    joinButton.setEnabled(true);
                    refreshDiscoveredList();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refreshDiscoveredList() {
        sessionsGroup.removeAllViews();
        if (discoveredServices.size() == 0) {
            joinButton.setEnabled(false);
        } else {
            for (NsdServiceInfo service :
                    discoveredServices) {
                RadioButton rb = new RadioButton(getActivity());
                // The name is shown without its prefix, and password-protected names get " *".
                String compoundSessionName = toDisplayName(service.getServiceName());
                rb.setText(compoundSessionName);
                // getHost is available because only resolved services are added to the list.
                String tag = service.getHost().getHostAddress() + ":" + service.getPort();
                rb.setTag(tag);
                if ((compoundSessionName + ":" + tag).equals(selectedSession)) {
                    rb.setChecked(true);
                }
                sessionsGroup.addView(rb);
            }
        }
    }

    /**
     * "ScreenShare*_Room" becomes "Room *" and "ScreenShare_Room" becomes "Room"; other names are
     * shown unchanged.
     */
    private String toDisplayName(String serviceName) {
        if (serviceName.startsWith("ScreenShare*_")) {
            return serviceName.replace("ScreenShare*_", "") + " *";
        }
        return serviceName.replace("ScreenShare_", "");
    }

    public void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Each found service gets its own resolve listener, which feeds resolved results
                // into addDiscoveredService.
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // only one resolve may run at a time: a refused one is asked again
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            // Calls onServiceFound again, which starts a new resolve; any other
                            // failure code drops the service.
                            discoveryListener.onServiceFound(serviceInfo);
                        }
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        addDiscoveredService(serviceInfo);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // Removes every stored entry with the same name and port, then rebuilds the list
                // on the UI thread.
                Log.e(ScreenShareHelper.statusTesting, "service lost" + service);
                Iterator<NsdServiceInfo> iterator = discoveredServices.iterator();
                while (iterator.hasNext()) {
                    NsdServiceInfo serviceInfo = iterator.next();
                    if (serviceInfo.getServiceName().equals(service.getServiceName()) && serviceInfo.getPort() == service.getPort()) {
                        iterator.remove();
                    }
                }
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDiscoveredList();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(ScreenShareHelper.statusTesting, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(ScreenShareHelper.statusTesting, "Discovery failed: Error code:" + errorCode);
                // After a failed start, discovery is explicitly stopped on this listener.
                nsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(ScreenShareHelper.statusTesting, "Discovery failed: Error code:" + errorCode);
                nsdManager.stopServiceDiscovery(this);
            }
        };
    }

    /**
     * Builds a resolve listener that passes resolved services to addDiscoveredService, as the
     * per-service listeners do.
     */
    public void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                addDiscoveredService(serviceInfo);
            }
        };
    }
    //Nsd End

    @Override
    public void onStart() {
        super.onStart();
        // The first start is skipped because onActivityCreated already began listening; only a
        // start after onStop restarts the source.
        if (wasStopped) {
            if (sessionsGroup != null) {
                sessionsGroup.removeAllViews();
            }
            if (isWifiShare) {
                // The old discovery is stopped before startNsdDiscovery creates a new listener, so
                // the old listener is still the one stopped.
                nsdManager.stopServiceDiscovery(discoveryListener);
                startNsdDiscovery();
            } else {
                startFirebaseListening();
            }
        }
    }

    /**
     * Port and host travel as strings; this intent carries no isWifiShare extra, unlike the
     * internet path.
     */
    private void joinWifiSession(final String name, final String ip, final String port, String joinerName, String joinerPass) {
        Intent intent = new Intent(getActivity(), JoinerActivity.class);
        intent.putExtra("sessionName", name);
        intent.putExtra("sessionHost", ip);
        intent.putExtra("sessionPort", port);
        intent.putExtra("joinerName", joinerName);
        intent.putExtra("joinerPass", joinerPass);
        intent.putExtra("hasSubscription", subscribed);
        logJoinEvent("wifi join");
        startActivity(intent);
    }

    /**
     * Unlike the local path, this marks the join as internet and passes the sound setting and the
     * session's database key.
     */
    private void joinInternetSession(final String name, final String sessionKey, final String joinerName, final String joinerPass, Boolean soundOn) {
        Intent intent = new Intent(getActivity(), JoinerActivity.class);
        intent.putExtra("sessionName", name);
        intent.putExtra("sessionKey", sessionKey);
        intent.putExtra("isWifiShare", false);
        intent.putExtra("soundOn", soundOn);
        intent.putExtra("joinerName", joinerName);
        intent.putExtra("joinerPass", joinerPass);
        intent.putExtra("hasSubscription", subscribed);
        logJoinEvent("internet join");
        startActivity(intent);
    }

    /**
     * Joins are logged as SELECT_CONTENT events with the join type as both the item name and the
     * item id.
     */
    private void logJoinEvent(String joinType) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Join event");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, joinType);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, joinType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Appends " *" when the stored password decrypts to a non-empty string; the join handler uses
     * that suffix to detect protected sessions.
     */
    private String formatSessionName(String name, String password) {
        String pass = ScreenShareHelper.decrypt(password);
        if (!pass.equals("")) {
            return name + " *";
        } else {
            return name;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the database listener is removed here; local discovery keeps running until onStart
        // restarts it or onDestroy stops it.
        wasStopped = true;
        if (sessionsRef != null && sessionListener != null) {
            sessionsRef.removeEventListener(sessionListener);
        }
    }

    @Override
    public void onDestroy() {
        // nsdManager is set only on the local path, so internet mode skips this step.
        if (nsdManager != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        super.onDestroy();
        // Unbinding happens only when the service is currently connected.
        if (billingService != null) {
            getActivity().unbindService(billingConnection);
        }
    }
}
