/*
 * Keeps Dropbox session credentials in the private "prefs" file and uses them to empty the linked
 * account's root folder. createClient builds a session from the app key pair and restores any
 * saved token. saveSession writes either an OAuth2 token or an OAuth1 key/secret pair, and
 * loadSession reads the same layout back. deleteRemoteFiles, run on the thread from startCleanup,
 * tries the deletes and then stamps the current time in default preferences. isCleanupDue reports
 * whether more than ten minutes have passed since that stamp.
 */
package ee.caltarel.screenshare.Framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.ArrayList;

public class DropboxHelper {
    public static AndroidAuthSession createClient(Context context) {
        // The key pair is built from the string constants as given.
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);

        loadSession(context, session);

        return session;
    }

    private static void loadSession(Context context, AndroidAuthSession session) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String key = sharedPref.getString("ACCESS_KEY", null);
        String secret = sharedPref.getString("ACCESS_SECRET", null);

        // If either value is missing or empty, nothing is restored and the session is left without
        // a token.
        if (key != null && secret != null && key.length() != 0 && secret.length() != 0) {
            if (key.equals("oauth2:")) {
                // If the key is set to "oauth2:", then ACCESS_SECRET holds an OAuth2 token
                session.setOAuth2AccessToken(secret);
            } else {
                // Else, we will use traditional key/secret
                session.setAccessTokenPair(new AccessTokenPair(key, secret));
            }
        }
    }

    public static void saveSession(Context context, AndroidAuthSession session) {
        // OAuth 2.0 setup
        String oauth2Token = session.getOAuth2AccessToken();
        // An OAuth2 token takes precedence; the key/secret pair is saved only when there is no
        // OAuth2 token.
        if (oauth2Token != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();

            // The token goes into ACCESS_SECRET, marked by the "oauth2:" key
            editor.putString("ACCESS_KEY", "oauth2:");
            editor.putString("ACCESS_SECRET", oauth2Token);
            editor.commit();

        } else {
            // OAuth 1.0 setup
            AccessTokenPair tokenPair = session.getAccessTokenPair();
            if (tokenPair != null) {
                SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                Editor editor = sharedPref.edit();

                // OAuth1 layout: the real key and secret go into the two fields, which loadSession
                // tells apart from OAuth2 because the key is not "oauth2:".
                editor.putString("ACCESS_KEY", tokenPair.key);
                editor.putString("ACCESS_SECRET", tokenPair.secret);
                editor.commit();
            }
        }
    }

    /**
     * Clears every key in "prefs", including both tokens. Default preferences such as the cleanup
     * stamp are left alone.
     */
    public static void clearSession(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

    public static void deleteRemoteFiles(Context context, DropboxAPI<AndroidAuthSession> api) {
        // Nothing happens, not even the stamp, unless the session is linked.
        if (api.getSession().isLinked()) {
            try {
                // Get files and folder metadata from Dropbox root directory
                ArrayList<String> deleteList = new ArrayList<>();
                // Lists the root with a 1000-entry limit. Paths are collected first and deleted in
                // a second loop, so the listing is not changed while it is being walked.
                Entry existingEntries = api.metadata("/", 1000, null, true, null); // list root content, get all items/files
                for (Entry entry : existingEntries.contents) {
                    deleteList.add(entry.path); // add to delete list
                }

                for (String entryPath : deleteList) {
                    api.delete(entryPath);
                }

            } catch (DropboxException ex) {
                ex.printStackTrace();
            }

            // Runs even when listing or a delete threw, so the stamp records the last attempt, not
            // the last success.
            markCleanupPending(context);
        }
    }

    public static void startCleanup(Context context) {
        DropboxCleanupThread thread = new DropboxCleanupThread(context);
        thread.start();
    }

    public static void markCleanupPending(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();
        editor.putLong("pref_needToDeleteFromDropbox", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * With no stamp stored, the default is the current time, so the difference is about zero and
     * the result is false. A stamp 11 minutes old gives 660000 ms, more than 600000, so the result
     * is true.
     */
    public static boolean isCleanupDue(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCleanup = sharedPref.getLong("pref_needToDeleteFromDropbox", System.currentTimeMillis());
        if (System.currentTimeMillis() - lastCleanup > 1000 * 60 * 10) //10 minutes
        {
            return true;
        }
        return false;
    }
}
