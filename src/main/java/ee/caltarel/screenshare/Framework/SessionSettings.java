package ee.caltarel.screenshare.Framework;

/**
 * Plain field holder. Unset fields stay null, 0 or false.
 */
public class SessionSettings
{
    public String name;
    public String label;
    public String secret;
    public int count;
    public int delay;
    public boolean active;
    public int port;
}
