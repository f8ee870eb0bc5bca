/*
 * Stand-in for Chaquopy's AndroidPlatform (stubs/): Chaquopy's runtime is native Android code that
 * cannot run here. It only carries the context that Python.start is given.
 */
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
