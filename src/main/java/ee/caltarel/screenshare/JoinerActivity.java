/*
 * Opens the joiner's screen by putting a JoinSessionFragment into the shared activity layout and
 * passing the launching intent's extras on as the fragment's arguments.
 */
package ee.caltarel.screenshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ee.caltarel.screenshare.Fragments.JoinSessionFragment;

public class JoinerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding here would stack a second copy.
        if (savedInstanceState == null) {
            JoinSessionFragment joinSessionFragment = new JoinSessionFragment();
            joinSessionFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, joinSessionFragment)
                    .commit();
        }
    }
}
