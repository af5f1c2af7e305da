/*
 * Runs the Dropbox root cleanup on its own thread. The client is built from the stored session
 * when the thread is constructed, and any exception from the cleanup is printed and swallowed.
 */
package ee.caltarel.screenshare.Framework;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

public class DropboxCleanupThread extends Thread
{
    DropboxAPI<AndroidAuthSession> api;
    Context context;

    public DropboxCleanupThread(Context context)
    {
        this.api = new DropboxAPI<AndroidAuthSession>(DropboxHelper.createClient(context));
        this.context = context;
    }

    @Override
    public void run() {
        try {
            DropboxHelper.deleteRemoteFiles(context, api);
        } catch (Exception ex) {
            // couldnt delete
            ex.printStackTrace();
        }
    }
}
