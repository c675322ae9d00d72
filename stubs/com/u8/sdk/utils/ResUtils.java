// Small working replacement for the U8 SDK's ResUtils, which no registry serves: it looks a
// resource up by its name in the context's package.
package com.u8.sdk.utils;

import android.content.Context;

public class ResUtils
{
    public static String getResString(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
