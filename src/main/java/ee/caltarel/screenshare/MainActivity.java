/*
 * Hosts the app's start screen, swapping fragments in and out of R.id.fragment_container, and
 * turns the menu items into calls on ScreenShareHelper or into a switch to the settings fragment.
 * MainActivityFragment is placed on first creation, and settings replace it on the back stack so
 * Back returns to it.
 */
package ee.caltarel.screenshare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ee.caltarel.screenshare.Fragments.MainActivityFragment;
import ee.caltarel.screenshare.Fragments.SettingsFragment;
import ee.caltarel.screenshare.Framework.ScreenShareHelper;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Skipped when state is restored, because the fragment manager brings back the fragment
        // that was showing, which may be settings rather than the main fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainActivityFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, new SettingsFragment());
                // Adding to the back stack lets Back undo the replace and show the previous
                // fragment again.
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.action_faq:
                ScreenShareHelper.showFaq(this);
                return true;
            case R.id.action_privacy_policy:
                ScreenShareHelper.showPrivacyPolicy(this);
                return true;
            case R.id.action_share_app:
                ScreenShareHelper.shareApp(this);
                return true;
            case R.id.action_rate:
                ScreenShareHelper.openPlayStore(this);
                return true;
            case R.id.action_facebook:
                ScreenShareHelper.openFacebookPage(this);
                return true;
            case R.id.action_recorder:
                ScreenShareHelper.openRecorderPlayStore(this);
                return true;
        }
        // Items not handled above go to the superclass, which reports them as unhandled.
        return super.onOptionsItemSelected(item);
    }
}
