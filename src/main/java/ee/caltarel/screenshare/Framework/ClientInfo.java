/*
 * Holds one client's user name, password and whether it was authorized.
 */
package ee.caltarel.screenshare.Framework;

/**
 * Plain field holder. Unset fields stay null or false.
 */
public class ClientInfo
{
    public String userName;
    public String password;
    public boolean authorized;
}
