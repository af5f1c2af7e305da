package ee.caltarel.screenshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTheHomeScreenButtons() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        for (int id : new int[]{R.id.startScreenShare, R.id.startScreenShareInternet, R.id.joinScreenShare,
                R.id.joinScreenShareInternet}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // no recording yet: the saved sessions button keeps its place but is hidden
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.savedSessions).getVisibility());

        // the home screen as a person sees it, for a look at target/home.png
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File("target", "home.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
