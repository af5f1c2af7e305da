/*
 * Session record mapped by Firebase Realtime Database through its public fields and getter/setter
 * pairs; the creation time is written as a server timestamp and read back into a Long.
 */
package ee.caltarel.screenshare.session;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.Map;

public class ScreenSession
{
    public Boolean sessionActive;
    private Long timestampCreated;
    public String  sessionPass;
    public String  sessionName;
    public Boolean soundOn;

    public Map<String, String> users;
    public Map<String, String> sessionChunks;
    public Map<String, String> sessionChunksAudio;

    // Written as a server-side timestamp placeholder
    public Map<String, String> getTimestampCreated()
    {
        return ServerValue.TIMESTAMP;
    }

    public void setTimestampCreated(Long timestampCreated)
    {
        this.timestampCreated = timestampCreated;
    }

    /**
     * Keeps this accessor out of serialization, so only the server placeholder is written.
     */
    @Exclude
    public Long getTimestampCreatedLong()
    {
        return timestampCreated;
    }
}
