/*
 * Covers subscription purchase results on the share and join screens. Both tests reach a fragment
 * from the main screen, then feed onActivityResult an intent built by purchase. A result whose
 * developer payload matches the fragment's payload turns the subscription on and hides the buy and
 * reward buttons. A result with any other payload leaves the subscription off and shows the
 * failure toast.
 */
package ee.caltarel.screenshare.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.caltarel.screenshare.Framework.SubscriptionPrefs;
import ee.caltarel.screenshare.MainActivity;
import ee.caltarel.screenshare.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void billingAnswersUnpaidAndAPurchaseResultSetsTheSubscription() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Leaves the main screen for the ShareFragment, which becomes the container's fragment.
        activity.findViewById(R.id.startScreenShare).performClick();
        idle();
        ShareFragment share = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBuySubscription).getVisibility());

        activity.findViewById(R.id.btnBuySubscription).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(SubscriptionPrefs.isSubscribed(activity));

        // the Play Store's answer to a purchase of the subscription with this screen's payload
        share.onActivityResult(SubscriptionPrefs.resultCodeDefault, Activity.RESULT_OK, purchase(SubscriptionPrefs.subsSku, share.payload));

        assertTrue(SubscriptionPrefs.isSubscribed(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnBuySubscription).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnShowReward).getVisibility());
        assertEquals(activity.getString(R.string.money_success_buy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseResultWithAnotherPayloadIsRefusedAndNoRewardIsOffered() {
        // Storage permission is granted before the join screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.joinScreenShareInternet).performClick();
        idle();
        JoinFragment join = (JoinFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // no ad is ever loaded
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnShowReward).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtSecondsLeft).getVisibility());

        // The payload "another" differs from the fragment's own payload, so the purchase has to be
        // refused.
        join.onActivityResult(SubscriptionPrefs.resultCodeDefault, Activity.RESULT_OK, purchase(SubscriptionPrefs.subsSku, "another"));

        assertFalse(SubscriptionPrefs.isSubscribed(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBuySubscription).getVisibility());
        assertEquals(activity.getString(R.string.money_failed_buy), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a purchase answer with response code 0 and purchase data as JSON holding the product
     * id and the developer payload; the values are inserted unescaped.
     */
    private static Intent purchase(String productId, String payload) {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\",\"developerPayload\":\"" + payload + "\"}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
