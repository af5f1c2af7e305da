package ee.caltarel.screenshare.Framework;

/**
 * Plain field holder. Unset fields stay null or false.
 */
public class ServerInfo
{
    public String address;
    public String label;
    public boolean secure;
}
