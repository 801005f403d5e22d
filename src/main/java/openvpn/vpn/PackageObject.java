/*
 * A mutable record for one installed app, with empty-string defaults; prettyPrint logs its label
 * and package name at debug level.
 */
package openvpn.vpn;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class PackageObject
{
    private static final String TAG = "Unicorn";
    public String appname ="";
    public String pname ="";
    public String versionName ="";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint()
    {
        Log.d(TAG,appname + ": "+ pname);
    }

}
