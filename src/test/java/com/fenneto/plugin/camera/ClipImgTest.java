/*
 * Robolectric tests that drive ClipImg through a real MainActivity and check what reaches the
 * listener, the disk, toasts and Unity. Before each test the static ClipImg fields are cleared,
 * and a fresh activity and recording listener are set up. A test opens a flow with
 * showChoiceDialog, reads the intent ClipImg started from the shadow activity, then answers it
 * with receiveResult or a direct onActivityResult call. Gallery tests run the crop by building
 * UCropActivity and handing its result back. Unity's side is read from the last message
 * UnityPlayer logged under the UnityPlayer tag, and decodeUnityImage turns its Base64 JPEG back
 * into a bitmap.
 */
package com.fenneto.plugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImgTest
{
    private MainActivity activity;
    /**
     * Output path handed to every showChoiceDialog call; the saved image and the path in each
     * Unity message are expected to be this file.
     */
    private File save;
    /**
     * Set only by the listener's onClipSuccess; JUnit builds a new test instance per method, so
     * these start null and zero in each test.
     */
    private String successPath;
    private Bitmap successBitmap;
    private int fails;

    @Before
    public void startGame() throws Exception
    {
        // Both fields are static and are set to null here, so a ClipImg instance or context left
        // by an earlier test's activity is not reused.
        for (String name : new String[] {"g_instance", "m_context"})
        {
            Field field = ClipImg.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // setup() runs onCreate, where MainActivity calls ClipImg.getInstance(this), so the
        // singleton is bound to this activity before the listener is set.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClipImg.getInstance(activity).setOnClipListener(new ClipImgListener()
        {
            public void onClipSuccess(String path, Bitmap bitmap)
            {
                successPath = path;
                successBitmap = bitmap;
            }

            public void onClipFail()
            {
                fails++;
            }
        });
        // Not created here; only the photo test writes it beforehand.
        save = new File(activity.getCacheDir(), "save.jpg");
    }

    @Test
    public void photoResultDeliveredToMainActivityIsSentToUnity() throws Exception
    {
        // With the permission granted, option 1 skips the permission dialog and starts the camera
        // at once.
        grantCamera();
        // Gives save a non-zero size, so the zero-length check after showChoiceDialog shows that
        // ClipImg removed or emptied the old file.
        writeJpeg(save, 8, 8);
        activity.getApplicationInfo().targetSdkVersion = 34; // a game targeting 24+ gets this check from the framework
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);

        try
        {
            ClipImg.showChoiceDialog(1, save.getPath(), 256, 256, "jpg", 80, false);
        }
        finally
        {
            // StrictMode policy is process-wide, so it is turned off in finally even if
            // showChoiceDialog throws, keeping it out of later tests.
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }

        assertEquals(0, save.length());
        // ClipImg is expected to use request code 10000 for the camera and 9999 for the gallery.
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10000, camera.requestCode);
        // Plays the camera app: writes a 64x48 JPEG through the resolver to the EXTRA_OUTPUT Uri,
        // which must be one the resolver can open.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
        {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult finds the request by its intent and calls MainActivity.onActivityResult,
        // which forwards it; data is null because the photo is already at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The message has the shape SDK_Object.OnClipImgCallback(path;Base64 JPEG); only the
        // prefix is checked here.
        assertTrue(unityMessage().startsWith("SDK_Object.OnClipImgCallback(" + save.getPath() + ";"));
        assertEquals(save.getPath(), successPath);
    }

    @Test
    public void cameraResultWithOnlyADataBitmapOrNothing()
    {
        grantCamera();
        ClipImg.showChoiceDialog(1, save.getPath(), 256, 256, "jpg", 80, false);
        // No EXTRA_OUTPUT file is written; only a 32x24 thumbnail comes back under the data extra,
        // the other form a camera app may return.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // Called directly, since the method is protected and in the same package, rather than
        // through receiveResult, using the camera request code 10000.
        activity.onActivityResult(10000, Activity.RESULT_OK, result);
        // Width 32 rather than 256 shows that the thumbnail is saved and sent as it is, without a
        // crop.
        assertEquals(32, BitmapFactory.decodeFile(save.getPath()).getWidth());
        assertEquals(32, decodeUnityImage().getWidth());
        assertEquals(save.getPath(), successPath);

        // Reset so the cancelled round can show that no success is reported; a cancel counts
        // neither as a success nor as a failure.
        successPath = null;
        ClipImg.showChoiceDialog(1, save.getPath(), 256, 256, "jpg", 80, false);
        activity.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertEquals("User cancel", ShadowToast.getTextOfLatestToast());
        assertNull(successPath);
        assertEquals(0, fails);
    }

    @Test
    public void cameraPermissionDialogAsksAndRefuses()
    {
        // Without the camera permission, option 1 starts no activity and shows an explanatory
        // dialog instead.
        ClipImg.showChoiceDialog(1, save.getPath(), 256, 256, "jpg", 80, false);
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera permission", shadowOf(dialog).getTitle());
        assertEquals("Taking a photo needs the camera. Allow it?", shadowOf(dialog).getMessage());
        assertEquals("Grant", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Refuse", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button asks for CAMERA with request code 0; idleMainLooper runs any work
        // the click posted before the request is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing only shows a toast; no activity or callback follows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Without the camera permission no photo can be taken.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPickIsCroppedAndSentToUnity() throws IOException
    {
        // 600x400 source, with 300 as both sizes and quality 80.
        IntentForResult crop = pickAndStartCrop(300, 80, writeJpeg(new File(activity.getCacheDir(), "src.jpg"), 600, 400));

        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        deliverCrop(crop);
        Bitmap saved = BitmapFactory.decodeFile(save.getPath());
        // 300x300 from a 600x400 source follows from a 1:1 ratio in UCropActivity: the centred
        // 400x400 is scaled by min(1, 300/400) = 0.75, while the source's own 1.5 ratio would give
        // 300x200.
        assertEquals(300, saved.getWidth());
        assertEquals(300, saved.getHeight());
        assertEquals(300, decodeUnityImage().getHeight());
        // The listener gets the cropped bitmap, not the 600x400 source.
        assertEquals(300, successBitmap.getWidth());
    }

    @Test
    public void cropOfAnUnreadableSourceFails() throws IOException
    {
        // Text bytes under a .jpg name: decodeStream returns null, so UCropActivity throws and
        // finishes with UCrop.RESULT_ERROR.
        File notAnImage = new File(activity.getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage))
        {
            out.write("not an image".getBytes());
        }
        deliverCrop(pickAndStartCrop(300, 80, notAnImage));

        // That error result must reach onClipFail exactly once and never onClipSuccess.
        assertEquals(1, fails);
        assertNull(successPath);
    }

    @Test
    public void galleryBranchesWithoutPickerOrPath()
    {
        // No picker is registered in this test, so the gallery option finds none.
        grantCamera();
        ClipImg.showChoiceDialog(0, save.getPath(), 300, 300, "jpg", 80, false);
        assertEquals("没找到选择照片的程序（如相册）", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A gallery result with only a data bitmap and no Uri is expected to go straight to the
        // listener as a 20x20 bitmap, with no crop started.
        Intent onlyData = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(9999, Activity.RESULT_OK, onlyData);
        assertEquals(20, successBitmap.getWidth());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty result intent has neither a Uri nor a bitmap, so it gives a toast and one
        // onClipFail.
        activity.onActivityResult(9999, Activity.RESULT_OK, new Intent());
        assertEquals("pick img fail", ShadowToast.getTextOfLatestToast());
        assertEquals(1, fails);
    }

    @Test
    public void argumentsOutOfRangeKeepEarlierValues() throws IOException
    {
        // The first call sets 300 and 80 and stops after the pick.
        pickAndStartCrop(300, 80, null);
        // The second call passes 100 and quality -1, yet the crop request still carries 300 and
        // 80, so ClipImg is expected to reject these and keep the earlier values.
        IntentForResult crop = pickAndStartCrop(100, -1, writeJpeg(new File(activity.getCacheDir(), "src.jpg"), 600, 400));
        assertEquals(300, crop.intent.getIntExtra("com.yalantis.ucrop.MaxWidth", 0));
        assertEquals(300, crop.intent.getIntExtra("com.yalantis.ucrop.MaxHeight", 0));
        assertEquals(80, crop.intent.getIntExtra("com.yalantis.ucrop.Quality", 0));

        // Type 2 is neither gallery (0) nor camera (1) and starts nothing.
        ClipImg.showChoiceDialog(2, save.getPath(), 300, 300, "jpg", 80, false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void getPathResolvesEachUriForm()
    {
        // DataProvider answers both the plain content Uri and the MediaStore query that a media
        // document is turned into.
        Robolectric.setupContentProvider(DataProvider.class, "test.images");
        Robolectric.setupContentProvider(DataProvider.class, MediaStore.AUTHORITY);
        // Registering a provider for PROVIDER_INTERFACE under these authorities is what makes
        // DocumentsContract.isDocumentUri accept their document Uris.
        for (String authority : new String[] {"com.android.externalstorage.documents", "com.android.providers.media.documents"})
        {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            info.providerInfo.packageName = authority;
            info.providerInfo.name = "Documents";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }

        assertEquals("/x/a.jpg", ClipImg.getPath(activity, Uri.parse("file:///x/a.jpg")));
        // A plain content Uri is queried directly: last segment 7 and no selection arguments, so
        // the result is /data/7.
        assertEquals("/data/7", ClipImg.getPath(activity, Uri.parse("content://test.images/7")));
        // A primary: document id maps to the external storage root plus the rest of the id.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", ClipImg.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg")));
        // image:42 is expected to become a MediaStore images query with 42 as the selection
        // argument; that Uri's last segment is media, so DataProvider answers /data/media/42.
        assertEquals("/data/media/42", ClipImg.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
        // A scheme that is neither file nor content gives null.
        assertNull(ClipImg.getPath(activity, Uri.parse("http://example.invalid/a.jpg")));
    }

    /** Answers every query with one row whose _data names the Uri's last segment and the first selection argument. */
    public static class DataProvider extends ContentProvider
    {
        public boolean onCreate()
        {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The row holds one value, so MatrixCursor's addRow throws unless the caller's
            // projection has exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/data/" + uri.getLastPathSegment() + (selectionArgs == null ? "" : "/" + selectionArgs[0])});
            return cursor;
        }

        public String getType(Uri uri)
        {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    private void grantCamera()
    {
        // Granted on the application, so the activity's permission checks pass.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Opens the gallery through a registered picker and, given a source, picks it and returns the crop request. */
    private IntentForResult pickAndStartCrop(int size, int quality, File source)
    {
        grantCamera();
        // Registered for this pick intent so that it resolves; galleryBranchesWithoutPickerOrPath
        // shows what happens without a picker.
        Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);

        ClipImg.showChoiceDialog(0, save.getPath(), size, size, "jpg", quality, false);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(9999, started.requestCode);
        // A null source leaves the pick unanswered, for callers that only need the arguments set.
        if (source == null)
        {
            return null;
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void deliverCrop(IntentForResult crop)
    {
        // setup() runs UCropActivity.onCreate, which crops and finishes at once, so its result
        // code and intent can be forwarded to MainActivity under the crop request.
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
    }

    private static File writeJpeg(File file, int width, int height) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String unityMessage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // Throws IndexOutOfBoundsException if nothing has been logged under UnityPlayer yet.
        return logs.get(logs.size() - 1).msg;
    }

    private Bitmap decodeUnityImage()
    {
        String message = unityMessage();
        String prefix = "SDK_Object.OnClipImgCallback(" + save.getPath() + ";";
        assertTrue(message.startsWith(prefix));
        // Drops the prefix and the closing parenthesis, leaving the Base64 JPEG.
        byte[] jpeg = Base64.decode(message.substring(prefix.length(), message.length() - 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
