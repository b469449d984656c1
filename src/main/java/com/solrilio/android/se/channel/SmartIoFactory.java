/*
 * Chooses a SmartIo implementation by inspecting installed packages. If an installed package name
 * contains nxpPackage or nxpServicePackage, the version name of nxpServicePackage, cut at its
 * first underscore, selects one of three factories. Otherwise a separate factory is used.
 * createBasicChannel and createLogicalChannel make the same decision with different factories.
 * isLogicalChannelSupported returns false when either service reports the one version listed for
 * it.
 */
package com.solrilio.android.se.channel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * 根据不同SE环境厂商返回SmartIo实现的工厂
 */
public final class SmartIoFactory {

    /** * eSE */
    public static String seTypeEse = "eSE";

    /** * Sim */
    public static String seTypeSim = "SIM";

    /** * openMobileApi */
    private static String openMobileApiPackage = "org.simalliance.openmobileapi";

    /** * Nxp nfc-ee api package name. */
    private static String nxpPackage = "com.nxp.nfceeapi";

    /** NXP nfc-ee api service apk package name */
    private static String nxpServicePackage = "com.nxp.nfceeapi.service";

    /**
     * Package whose version name is compared with standardVersion in isLogicalChannelSupported.
     */
    private static String standardServicePackage = "org.simalliance.openmobileapi.service";

    /** * 4.1.2 */
    private static String nxpVersion410 = "4.1.2";

    /** * 3.1.0 */
    private static String nxpVersion310 = "3.1.0";

    /**
     * A standard service at exactly this version makes isLogicalChannelSupported return false.
     */
    private static String standardVersion = "2.3.2";

    /** * 2.4.0 */
    private static String nxpVersion240 = "2.4.0";

    /** * Tag. */
    private static String tag = "SMXIOFactory";
    private static String factoryTag = "SMXIOFactory";

    /**
     * A service version "3.1.0_01" is cut to "3.1.0" and picks Nxp310Factory, and "4.1.2" picks
     * Nxp410Factory. Any other readable or unreadable version falls through to SesMx24Factory.
     * Without a matching package, NfcSmartCardFactory is used.
     */
    public static SmartIo createBasicChannel(Context context, SmartIoCallback callback) {
        SmartIo smartIo = null;
        boolean nxpv24 = isV24SmartIoInstalled(context);
        if (nxpv24 == true) {
            Log.i(factoryTag, "V2.4 smart io.");
            String nxpVer = getNxpServiceVersion(context);
            if (nxpVersion410.equalsIgnoreCase(nxpVer) == true) {
                Log.i(factoryTag, "Create NXP 410 basic channel.");
                smartIo = Nxp410Factory.getChannel(context, callback);
            } else if (nxpVersion310.equalsIgnoreCase(nxpVer) == true) {
                Log.i(factoryTag, "Create NXP 310 basic channel.");
                smartIo = Nxp310Factory.getBasicInstance(context, callback);
            } else {
                Log.i(factoryTag, "Create NXP lib1.3 gp2.1 basic channel.");
                smartIo = SesMx24Factory.getSmartCardIo(context, callback);
            }
        } else {
            Log.i(factoryTag, "V2.3 smart io.");
            smartIo = NfcSmartCardFactory.getSmartCardIo(context, callback);
        }

        return smartIo;
    }

    /**
     * Comparisons are exact but ignore case. A service at 2.4.0, or a standard service at 2.3.2,
     * makes the result false; every other combination, including neither service being installed,
     * gives true.
     */
    public static boolean isLogicalChannelSupported(Context context) {
        String nxpVer = getNxpServiceVersion(context);
        boolean isNXPBaseic = false;
        if (nxpVersion240.equalsIgnoreCase(nxpVer) == true) {
            isNXPBaseic = true;
        } else {
            isNXPBaseic = false;
        }

        Log.d(tag, "Retrieve isNXPBaseic: " + isNXPBaseic);

        String standardVer = getStandardServiceVersion(context);
        boolean isStandardBasic = false;
        if (standardVersion.equalsIgnoreCase(standardVer) == true) {
            isStandardBasic = true;
        } else {
            isStandardBasic = false;
        }

        Log.d(tag, "Retrieve isStandardBasic: " + isStandardBasic);

        Log.i(factoryTag, "Retrieve isNXPBaseic: " + isNXPBaseic + " isStandardBasic: " + isStandardBasic);

        boolean isSupport = false;

        if (isNXPBaseic == false && isStandardBasic == false) {
            isSupport = true;
        } else {
            isSupport = false;
        }

        Log.i(factoryTag, "Retrieved logical channel is support state: " + isSupport);

        return isSupport;
    }

    /**
     * Uses the same package test and version split as createBasicChannel, mapped to the
     * logical-channel factories.
     */
    public static SmartIo createLogicalChannel(Context context, SmartIoCallback callback) {
        SmartIo smartIo = null;

        boolean nxpv24 = isV24SmartIoInstalled(context);
        if (nxpv24 == true) {
            Log.i(factoryTag, "V2.4 smart io.");
            String nxpVer = getNxpServiceVersion(context);
            if (nxpVersion410.equalsIgnoreCase(nxpVer) == true) {
                Log.i(factoryTag, "Create NXP 410 logical channel.");
                smartIo = Nxp410Factory.getLogicalChannel(context, callback);
            } else if (nxpVersion310.equalsIgnoreCase(nxpVer) == true) {
                Log.i(factoryTag, "Create NXP 310 logical channel.");
                smartIo = Nxp310Factory.getLogicalInstance(context, callback);
            } else {
                Log.i(factoryTag, "Create NXP lib1.3 gp2.1 logical channel.");
                smartIo = SesMxNxpOpenLogicFactory.getSmartCardIo(context, callback);
            }
        } else {
            Log.i(factoryTag, "V2.3 smart io.");
            smartIo = SesMxOpenLogicFactory.getSmartCardIo(context, callback);
        }

        return smartIo;
    }

    private static boolean isV24SmartIoInstalled(Context context) {
        // getInstalledPackages(0) lists all installed packages. indexOf matches substrings, so any
        // name that merely contains one of the two strings counts.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        boolean isNxpInstalled = false;
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (packageInfo.packageName.indexOf(nxpPackage) != -1
                    || packageInfo.packageName.indexOf(nxpServicePackage) != -1) {
                Log.i(factoryTag, "Retrieve v2.4 smart io.");
                isNxpInstalled = true;
                break;
            }
        }
        return isNxpInstalled;
    }

    private static String getNxpServiceVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            // A missing package is logged, and the initial value of versionName is returned.
            PackageInfo packageInfo = pm.getPackageInfo(nxpServicePackage, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;

            if (versionName.indexOf("_") != -1) {
                Log.i(factoryTag, "This service apk version name include underline. ");
                // Only the part before the first underscore is kept, so "4.1.2_01" becomes
                // "4.1.2".
                String[] nxpVersions = versionName.split("_");
                versionName = nxpVersions[0];
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(factoryTag, "Failed to get serivce apk version,Error msg: " + e.getMessage());
        }
        Log.i(factoryTag, "Retrieved serivce apk version: " + versionName);

        return versionName;
    }

    private static String getStandardServiceVersion(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();

        try {
            // There is no underscore trimming here, so the full version name must equal
            // standardVersion.
            PackageInfo packageInfo = pm.getPackageInfo(standardServicePackage, PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(tag, "Failed to get standard serivce apk version,Error msg: " + e.getMessage());
        }

        Log.w(tag, "Retrieved standard serivce apk version: " + versionName);

        return versionName;
    }
}
