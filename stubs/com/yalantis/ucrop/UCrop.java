// Small working replacement for uCrop, which no registry we reach serves. Only what ClipImg calls:
// it builds the request and starts UCropActivity, which does the crop.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop
{
    // Own values: REQUEST_CROP differs from ClipImg's request codes, RESULT_ERROR from RESULT_OK and RESULT_CANCELED.
    public static final int REQUEST_CROP = 7001;
    /**
     * uCrop itself uses 69 for REQUEST_CROP and 96 for RESULT_ERROR.
     */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    static final String EXTRA_SOURCE = "com.yalantis.ucrop.Source";
    static final String EXTRA_OUTPUT = "com.yalantis.ucrop.Output";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_X = "com.yalantis.ucrop.AspectX";
    static final String EXTRA_ASPECT_Y = "com.yalantis.ucrop.AspectY";
    /**
     * uCrop's own keys differ (MaxSizeX, MaxSizeY, CompressionQuality), so the test's reads of
     * MaxWidth, MaxHeight and Quality hold only here.
     */
    static final String EXTRA_MAX_WIDTH = "com.yalantis.ucrop.MaxWidth";
    static final String EXTRA_MAX_HEIGHT = "com.yalantis.ucrop.MaxHeight";
    static final String EXTRA_QUALITY = "com.yalantis.ucrop.Quality";

    private final Bundle m_extras = new Bundle();

    private UCrop(Uri source, Uri destination)
    {
        m_extras.putParcelable(EXTRA_SOURCE, source);
        m_extras.putParcelable(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination)
    {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y)
    {
        m_extras.putFloat(EXTRA_ASPECT_X, x);
        m_extras.putFloat(EXTRA_ASPECT_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height)
    {
        m_extras.putInt(EXTRA_MAX_WIDTH, width);
        m_extras.putInt(EXTRA_MAX_HEIGHT, height);
        return this;
    }

    public UCrop withOptions(Options options)
    {
        m_extras.putAll(options.m_extras);
        return this;
    }

    public void start(Activity activity)
    {
        Intent intent = new Intent(activity, UCropActivity.class).putExtras(m_extras);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result)
    {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result)
    {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options
    {
        private final Bundle m_extras = new Bundle();

        public void setCompressionQuality(int quality)
        {
            m_extras.putInt(EXTRA_QUALITY, quality);
        }
    }
}
