/*
 * Recovers strings by XOR-ing every character with a small key and uses them for two checks. One
 * check compares the first app signature's hash code with an expected value; the other tests
 * whether a chosen package is on the device. Every decode method delegates to xorDecode or
 * xorDecodeThree, which differ only in the key.
 */
package es.renlavik.themes.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.util.Collections;
import java.util.List;

public class AppVerifier
{

    public static String decodeKey5()
    {
        return xorDecode("", 5);
    }

    public static String decodeKey3()
    {
        return xorDecodeThree("");
    }

    public static String decodeTag()
    {
        return xorDecodeThree("");
    }

    public static String decodeKey4()
    {
        return xorDecode("", 4);
    }

    public static String decodeName()
    {
        return xorDecodeThree("");
    }

    public static String decodeHost()
    {
        return xorDecodeThree("");
    }

    public static String decodeKey6()
    {
        return xorDecode("", 6);
    }

    public static String decodeKey4Alt()
    {
        return xorDecode("", 4);
    }

    /**
     * Applies key 5 and then key 3; since XOR composes, each character ends up XOR-ed with 5 ^ 3 =
     * 6.
     */
    public static String decodeKeyHash()
    {
        String s = xorDecodeThree(xorDecode("", 5));

        return s;
    }

    public static String decodeKey5Alt()
    {
        return xorDecode("", 5);
    }

    /**
     * Compares the decimal text of the first signature's hashCode with a decoded value. The array
     * must have at least one element, and later signatures are ignored.
     */
    public static boolean isSignatureValid(Signature[] signatures)
    {
        final String hash = "" + signatures[0].hashCode();

        return xorDecodeThree("").equals(hash);
    }

    /**
     * type 0, type 1 and any other value each select a different decoded package name.
     */
    public static boolean isAppInstalled(Context context, int type)
    {
        PackageManager managerPackage = context.getPackageManager();
        String sPackage;
        if (type == 0)
            sPackage = decodeHost();
        else if (type == 1)
            sPackage = decodeName();
        else
            sPackage = decodeTag();

        try
        {

            // The package counts as installed as soon as its info resolves; NameNotFoundException
            // falls through to the activity query.
            managerPackage.getPackageInfo(sPackage, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e)
        {
        }

        // fall back to looking for activities of the package
        try
        {
            Intent launchIntent = new Intent();
            launchIntent.setPackage(sPackage);
            // The intent is limited to the package, and any resolved activity counts as installed.
            // Sorting does not change the count, and any exception yields false.
            List<ResolveInfo> apps = managerPackage.queryIntentActivities(launchIntent, 0);

            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(managerPackage));

            if (apps.size() > 0)
            {
                return true;
            }

        } catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Same as xorDecode with key 3; XOR-ing twice with one key restores the input.
     */
    static String xorDecodeThree(String string)
    {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; ++i)
        {
            chars[i] = (char) (chars[i] ^ 3);
        }
        return String.valueOf(chars);
    }

    static String xorDecode(String encMsg, int key)
    {
        char[] chars = encMsg.toCharArray();
        for (int i = 0; i < chars.length; ++i)
        {
            chars[i] = (char) (chars[i] ^ key);
        }
        return String.valueOf(chars);
    }
}
