// Small working replacement for uCrop's crop activity, with no screen: it cuts the largest centred
// area of the asked aspect ratio, scales it down to the max result size, writes it as JPEG to the
// output and finishes with RESULT_OK, or with UCrop.RESULT_ERROR and the Throwable.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try
        {
            crop(request, output);
            // uCrop's result also carries the crop ratio, output size and offsets; this one
            // carries only the output Uri.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        }
        catch (Exception e)
        {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Intent request, Uri output) throws IOException
    {
        Uri source = request.getParcelableExtra(UCrop.EXTRA_SOURCE);
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null)
        {
            throw new IOException("Cannot decode " + source);
        }

        float ratio = request.getFloatExtra(UCrop.EXTRA_ASPECT_X, bitmap.getWidth())
                / request.getFloatExtra(UCrop.EXTRA_ASPECT_Y, bitmap.getHeight());
        int width = Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() * ratio));
        int height = Math.min(bitmap.getHeight(), Math.round(bitmap.getWidth() / ratio));
        float scale = Math.min(1f, Math.min(
                (float) request.getIntExtra(UCrop.EXTRA_MAX_WIDTH, width) / width,
                (float) request.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, height) / height));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height, matrix, true);

        try (OutputStream out = getContentResolver().openOutputStream(output))
        {
            result.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(UCrop.EXTRA_QUALITY, 90), out);
        }
    }
}
