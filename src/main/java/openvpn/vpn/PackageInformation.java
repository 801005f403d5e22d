/*
 * Lists installed packages from the PackageManager as PackageObject entries with label, package
 * name, version and icon. It filters out system packages and this app itself when they have no
 * launch intent, and it drops entries whose label starts with "com.".
 */
package openvpn.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageInformation {

    private Context mContext;

    public PackageInformation(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * True only when system apps are excluded, the package is a system package or this app, and it
     * has no launch intent. For example, a system app with a launcher entry is kept, and passing
     * true keeps everything.
     */
    private boolean isSystemPackage(boolean includeSystemApps, PackageInfo packageInfo) {
        return (!includeSystemApps
                && (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (packageInfo.packageName.equalsIgnoreCase(mContext.getPackageName())))
                && (mContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null));
    }

    public ArrayList<PackageObject> getInstalledApps(boolean includeSystemApps) {

        ArrayList<PackageObject> packageList = new ArrayList<PackageObject>();

        List<PackageInfo> packInfos = mContext.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packInfos.size(); i++) {
            PackageInfo packInfo = packInfos.get(i);
            if (!isSystemPackage(includeSystemApps, packInfo)) {
                PackageObject newInfo = new PackageObject();
                newInfo.appname = packInfo.applicationInfo.loadLabel(
                        mContext.getPackageManager()).toString();
                // Skips labels such as a bare package name, before any other fields are filled.
                if (newInfo.appname.startsWith("com.")) { //get rid of weird labels
                    continue;
                }
                newInfo.pname = packInfo.packageName;
                newInfo.versionName = packInfo.versionName;
                newInfo.versionCode = packInfo.versionCode;
                newInfo.icon = packInfo.applicationInfo.loadIcon(mContext
                        .getPackageManager());
                packageList.add(newInfo);
            }
        }
        return packageList;
    }
}
