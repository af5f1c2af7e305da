/*
 * Holds logo settings; the tests read type 0 as a text logo, 1 as an image logo and -1 as no logo.
 */
package ee.caltarel.screenshare.Framework;

/**
 * Plain field holder. Unset fields stay null, 0 or false.
 */
public class LogoConfig
{
    public String text;
    public String imagePath;
    public String textSize;
    public int maxSize;
    public int textStyle;
    public boolean enabled;
    public int type;
}
