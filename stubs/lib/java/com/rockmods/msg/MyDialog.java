// Stand-in for a mod's message dialog (com.rockmods.msg.MyDialog): shows nothing.
package com.rockmods.msg;

import android.app.Activity;

public class MyDialog {
    public static void ShowMyMsg(Activity activity) {
    }
}
