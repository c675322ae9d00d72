/*
 * Lets a Unity game pick a picture from the gallery or take one with the camera, then reports it
 * to Unity through UnitySendMessage as "path;base64 JPEG" and to an optional ClipImgListener. The
 * static showChoiceDialog checks the camera permission on Android 6 and up. startCamera then loads
 * the singleton's fields through setPath and launches the picker or camera on the UI thread.
 * Results come back through onActivityResult: a gallery pick is turned into a file path by getPath
 * and sent to UCrop, and the crop result returns to onActivityResult, where it is decoded and
 * reported. Camera shots are not cropped, and every step shares the static m_context, which is
 * cast to Activity.
 */
package com.fenneto.plugin.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.u8.sdk.utils.ResUtils;
import com.unity3d.player.UnityPlayer;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClipImg
{
    /**
     * Created on the first getInstance call and kept afterwards, so the fields set by setPath
     * persist between picks.
     */
    private static ClipImg g_instance;

    /**
     * Request codes that tell gallery and camera results apart in onActivityResult; crop results
     * arrive under UCrop.REQUEST_CROP instead.
     */
    final int N_GALLERY_CODE = 9999;
    final int N_CAMERA_CODE = 10000;
    /**
     * Static so the static entry points can reach it; it is assigned only in the constructor, so
     * the context given to the first getInstance call is used for the life of the process, and it
     * must be an Activity because it is cast to one.
     */
    private static Context m_context = null;
    /**
     * Target file for both the crop output and the camera output; onActivityResult also reports it
     * as the result path.
     */
    private String m_picSavePath;  // 图片缓存路径
    /**
     * Upper bounds handed to UCrop's withMaxResultSize for gallery crops.
     */
    private int m_width = 512;
    private int m_height = 512;
    /**
     * Used by UCrop and by the camera thumbnail JPEG, but not by bitmapToBase64, which always
     * encodes at 100.
     */
    private int m_compressQuality = 100; // 压缩质量百分比
    private ClipImgListener m_listener;
    
    // 构造函数
    private ClipImg(Context context)
    {
        m_context = context;
    }

    // 获取单例
    public static ClipImg getInstance(Context context)
    {
        if (g_instance == null)
        {
            g_instance = new ClipImg(context);
        }

        return g_instance;
    }
    
    // 输入保存路径和图片宽度高度
    public void setPath(String _savePath, int _width, int _height, int _compressQuality)
    {
        this.m_picSavePath = _savePath;

        if (_width >= 128) // 小于128时保持默认宽度
        {
            this.m_width = _width;
        }
        if (_height >= 128) // 小于128时保持默认高度
        {
            this.m_height = _height;
        }

        if(_compressQuality >= 0){ // 压缩质量
            this.m_compressQuality = _compressQuality;
        }

        // An old file is removed so the later exists() check in the camera branch of
        // onActivityResult reflects only a new capture.
        File file = new File(m_picSavePath);
        if(file.exists())
        {
            file.delete();
        }
    }

    /**
     * May be left unset; both callback paths check for null.
     */
    public void setOnClipListener(ClipImgListener _listener)
    {
        this.m_listener = _listener;
    }


    // 剪切成功后的回调接口
    private void setListenerSuccess(String path, Bitmap bitmap)
    {
        Log.e("ClipImg", "setListenerSuccess");
        try{
            String base64Str = bitmapToBase64(bitmap);
            clipSuccess(path, base64Str);
        }
        catch (Exception e){
            Log.e("ClipImg", "setListenerSuccess error: " + e.getMessage());
        }

        if (m_listener != null)
        {
            m_listener.onClipSuccess(path, bitmap);
        }
    }

    // 剪切失败的回调接口
    private void setListenerFail()
    {
        Log.e("ClipImg", "setListenerFail");
        if (m_listener != null)
        {
            m_listener.onClipFail();
        }
    }

    /**
     * The message is posted to the UI thread and sent to the GameObject "SDK_Object", method
     * "OnClipImgCallback", as "file;base64". Base64.DEFAULT adds line breaks to the encoded part.
     */
    public static void clipSuccess(final String file, final String base64Pic)
    {
        Activity acti = (Activity) m_context;
        acti.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String args = String.format("%s;%s", file, base64Pic);
                    Log.e("ClipImg", "clipSuccess args = " + args);
                    UnityPlayer.UnitySendMessage("SDK_Object", "OnClipImgCallback", args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    // 显示选择弹出框
    public static void showChoiceDialog(final int type, final String dir, final int x, final int y, final String aresType, final int compressQuality, final boolean silentLoad)
    {
    	// On Android 6 and up, camera permission is required for both types, including the
    	// gallery. When it is missing, the dialog only asks for it with request code 0; nothing
    	// here opens the picker after the grant, so the caller has to invoke this method again.
    	Log.e("ClipImg", String.format("type = %d, dir = %s, x = %d, y = %d, aresType = %s, _compressQuality = %d", type, dir, x, y, aresType, compressQuality));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int cameraPermission = ContextCompat.checkSelfPermission(m_context.getApplicationContext(), Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) { // 权限已授权
                startCamera(type, dir, x, y, compressQuality);
            }
            else { // 权限未授权
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                dialog.setTitle(ResUtils.getResString(m_context, "permission_title"));
                dialog.setMessage(ResUtils.getResString(m_context, "permission_ask_camera"));
                dialog.setPositiveButton(ResUtils.getResString(m_context, "permission_grant"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 向系统申请相机权限
                        ActivityCompat.requestPermissions((Activity) m_context, new String[]{
                                Manifest.permission.CAMERA
                        }, 0);
                    }
                });
                dialog.setNegativeButton(ResUtils.getResString(m_context, "permission_refuse"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 用户拒绝权限申请
                        Toast.makeText(m_context, ResUtils.getResString(m_context, "permission_refuse_tips"), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }
        }
        else{
            startCamera(type, dir, x, y, compressQuality);
        }
    }

    /**
     * setPath runs on the calling thread before the UI-thread launch, so the fields are set by the
     * time any result arrives. chooseType 0 opens the gallery, 1 opens the camera, and any other
     * value does nothing.
     */
    private static void startCamera(final int chooseType, String dir, int x, int y, int compressQuality){
        ClipImg clipImg = getInstance(m_context);
        clipImg.setPath(dir, x, y, compressQuality);

        Activity acti = (Activity) m_context;
        acti.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("ClipImg", "startCamera chooseType = "+chooseType);

                if (chooseType == 0)
                {
                	getInstance(m_context).fromGallery();
                }
                if (chooseType == 1)
                {
                	getInstance(m_context).fromCamera();
                }
            }
        });
    }
    
	// 打开相册选择本地图片准备裁剪
    public void fromGallery()
    {
    	Log.e("ClipImg", "fromGallery 1");
    	Intent intent = new Intent(Intent.ACTION_PICK, null);
    	intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		
		if (intent.resolveActivity(m_context.getPackageManager()) != null) {
			((Activity)m_context).startActivityForResult(intent, N_GALLERY_CODE);
			Log.e("ClipImg", "fromGallery 2");
		} else {
			Log.e("ClipImg", "no Activity hande ACTION_PICK");
			Toast.makeText(m_context,  "没找到选择照片的程序（如相册）", Toast.LENGTH_LONG).show();
		}
    }

    // 调用相机拍照并保存到缓存路径
    public void fromCamera()
    {
        Log.e("ClipImg", "fromCamera 1");
        if (m_picSavePath == null)
        {
            return;
        }
        Log.e("ClipImg", "fromCamera 2");
        File file = new File(m_picSavePath);
        if(!file.exists())
        {
            // The capture app writes to this path, so the parent directory must exist first.
            file.getParentFile().mkdirs();
        }

        // A content Uri: from Android 7 on, a file:// one throws FileUriExposedException for targets 24 and up.
        Uri path = FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        ((Activity)m_context).startActivityForResult(intent, N_CAMERA_CODE);

		Log.e("ClipImg", "fromCamera 3");
    }
    
	
    // 按1:1比例裁剪图片并保存到缓存路径
    public void cropImage(Uri srcPathUri, int _width, int _height)
    {
        Log.e("ClipImg", "cropImage 1");
        Uri destUri = Uri.fromFile(new File(m_picSavePath));

        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(m_compressQuality);
        UCrop.of(srcPathUri, destUri)
            .withAspectRatio(1f, 1f)
                .withOptions(options)
            .withMaxResultSize(_width, _height)
            .start((Activity)m_context);
        Log.e("ClipImg", "cropImage 2");
    }

    /**
     * Handles three request codes in order: UCrop, gallery, camera. Any exception inside, such as
     * data being null on a cancelled gallery pick, ends in the outer catch and reports failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("ClipImg", "onActivityResult 1");
        try
        {

		// A cancelled crop (RESULT_CANCELED under REQUEST_CROP) matches neither branch and
		// triggers no callback.
		if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
		    final Uri resultUri = UCrop.getOutput(data);

		    try
		    {
		        InputStream in = m_context.getContentResolver().openInputStream(resultUri);
		        Bitmap bitmap = BitmapFactory.decodeStream(in);
		        in.close();
		        setListenerSuccess(m_picSavePath, bitmap);
		    }
			catch (FileNotFoundException e)
		    {
		        e.printStackTrace();
		        Log.e("ClipImg", "CropImage error, file not found!");
		    }
		    // Stops the crop result from reaching the gallery and camera checks below. An
		    // IOException from decoding or closing escapes to the outer catch instead.
		    return;
		} 
		else if (resultCode == UCrop.RESULT_ERROR) {
			setListenerFail();
		    Log.e("ClipImg", "CropImage error：" + UCrop.getError(data).getMessage());
		}


        Log.e("ClipImg", "onActivityResult 2");
            Bitmap bitmap = null;
            // resultCode is not checked in this branch; a cancel usually yields null data, which
            // throws and is reported as a failure by the outer catch.
            if (requestCode == N_GALLERY_CODE) // ACTION_PICK
            {
                Log.e("ClipImg", "onActivityResult 3");
                if (m_picSavePath == null || m_picSavePath.length() <= 0)
                {
                    setListenerFail();
                    return;
                }
                Log.e("ClipImg", "onActivityResult 4");
                Uri uri  = data.getData();
                if(uri != null)
                {
                    // getPath returns null for URIs it cannot map; decodeFile then returns null,
                    // and the thumbnail fallback below is tried.
                    String path = getPath(m_context, uri);
                    bitmap = BitmapFactory.decodeFile(path);

                    if (path != null && path.length() > 0)
                    {
                        // Only gallery images go through UCrop; completion is reported later, when
                        // the crop result arrives.
                        cropImage(Uri.fromFile(new File(path)), m_width, m_height);
                        return;
                    }
                }

                Log.e("ClipImg", "onActivityResult 5");
                if(bitmap == null)
                {
                    // Fallback for pickers that return the image as a "data" Bitmap extra instead
                    // of a URI; this is reported without cropping.
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        Log.e("ClipImg", "onActivityResult 6");
                        bitmap = (Bitmap) extras.get("data");
                        if(bitmap != null)
                        {
                            setListenerSuccess(m_picSavePath, bitmap);
                        }
                        else{
                            new File(m_picSavePath).delete();
                            Toast.makeText(m_context, "Fail, try again!!", Toast.LENGTH_LONG).show();
                            setListenerFail();
                        }
                    }
                    else{
                        Log.e("ClipImg", "onActivityResult 8");
                        Toast.makeText(m_context, "pick img fail", Toast.LENGTH_LONG).show();
                        setListenerFail();
                    }
                }
            }
            if (requestCode == N_CAMERA_CODE) // MediaStore.ACTION_IMAGE_CAPTURE
            {
                Log.e("ClipImg", "onActivityResult 9");
                // 指定了输出文件时相机可能返回空的Intent
                Uri uri = data != null ? data.getData() : null;
                if(uri != null)
                {
                    // Treated as a file path directly, so only file-style URIs decode here.
                    String path = uri.getPath();
                    bitmap = BitmapFactory.decodeFile(path);
                }
                // When the camera wrote the full image to EXTRA_OUTPUT, bitmap stays null here and
                // the file on disk is what gets reported.
                if(bitmap == null)
                {
                    Log.e("ClipImg", "onActivityResult 15");
                    Bundle bundle = data != null ? data.getExtras() : null;
                    if (bundle != null)
                    {
                        Log.e("ClipImg", "onActivityResult 16");
                        bitmap = (Bitmap) bundle.get("data");
                        if(bitmap != null) {
                            try {
                                // The thumbnail is written to the save path as a JPEG so that the
                                // existence check and the reported path below agree.
                                FileOutputStream fos = new FileOutputStream(m_picSavePath);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, m_compressQuality, fos);
                                fos.close();
                            } catch (FileNotFoundException e) {
                                Log.e("ClipImg", "onActivityResult 17");
                                e.printStackTrace();
                                new File(m_picSavePath).delete();
                                Toast.makeText(m_context, "Fail, try again!!!", Toast.LENGTH_LONG).show();
                                setListenerFail();
                                return;
                            }
                        }
                    }
                }

                // This branch does not check resultCode; a missing file is what marks a cancelled
                // capture, which is why setPath deletes any earlier file. No listener callback is
                // made in this case.
                if (!new File(m_picSavePath).exists())
                {
                    Toast.makeText(m_context, "User cancel", Toast.LENGTH_LONG).show();
                    return;
                }

                Log.e("ClipImg", "onActivityResult 11");
                // bitmap can be null here when the camera saved straight to the file, so Unity
                // receives "path;null" and the listener gets a null Bitmap.
                setListenerSuccess(m_picSavePath, bitmap);
            }
        } catch (Exception e)
        {
            Log.e("ClipImg", "onActivityResult Exception: " + e.getMessage());
            e.printStackTrace();

            setListenerFail();
            return;
        }
		
        Log.e("ClipImg", "onActivityResult 19");
    }

    /**
     * Maps a content, document or file URI to a filesystem path, or returns null. For example, the
     * external-storage document ID "primary:DCIM/a.jpg" becomes the external storage directory +
     * "/DCIM/a.jpg", while a non-primary volume falls through to null at the end.
     */
    public static String getPath(Context context, Uri uri)
    {
    	Log.e("ClipImg", "getPath 1");
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;

        Log.e("ClipImg", "getPath 2");
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri))
        {
        	Log.e("ClipImg", "getPath 3");
            if (isExternalStorageDocument(uri))
            {
            	Log.e("ClipImg", "getPath 4");
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");

                if ("primary".equalsIgnoreCase(split[0]))
                {
                	Log.e("ClipImg", "getPath 5");
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            }
            else if (isDownloadsDocument(uri))
            {
            	Log.e("ClipImg", "getPath 6");
                final String id = DocumentsContract.getDocumentId(uri);
                // Newer Android gives "raw:<path>" or "msf:<MediaStore id>" in place of a numeric id.
                if (id.startsWith("raw:"))
                {
                    return id.substring(4);
                }
                if (id.startsWith("msf:"))
                {
                    return getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[] { id.substring(4) });
                }
                // Any other downloads ID must be numeric; otherwise Long.valueOf throws
                // NumberFormatException, and onActivityResult reports failure.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                return getDataColumn(context, contentUri, null, null);
            }
            else if (isMediaDocument(uri))
            {
            	Log.e("ClipImg", "getPath 7");
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // A media document ID looks like "image:42": the prefix picks the collection and
                // the number is matched against _id.
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[]
                { split[1] };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme()))
        {
        	Log.e("ClipImg", "getPath 8");
            if (isGooglePhotosUri(uri))
            {
                // For this authority the last path segment is returned as the path instead of
                // querying _data.
                return uri.getLastPathSegment();
            }

            return getDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
        	Log.e("ClipImg", "getPath 9");
            return uri.getPath();
        }

        Log.e("ClipImg", "getPath 10");
        return null;
    }

    /**
     * Reads the _data column of the first matching row, or returns null when the cursor is null or
     * empty. The finally block closes the cursor on both the return and the exception paths.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
    	Log.e("ClipImg", "getDataColumn 1");
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection =
        { column };

        try{
        	Log.e("ClipImg", "getDataColumn 2");
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()){
            	Log.e("ClipImg", "getDataColumn 3");
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        finally{
            if (cursor != null)
            {
                cursor.close();
            }
        }
        Log.e("ClipImg", "getDataColumn 4");
        return null;
    }

    /**
     * Each of these helpers identifies a provider by comparing the URI authority, so getPath knows
     * how to read the document ID.
     */
    public static boolean isExternalStorageDocument(Uri uri){
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri){
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri){
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    
    /**
     * Returns null for a null bitmap. The image is always re-encoded at JPEG quality 100, whatever
     * m_compressQuality holds, so the string can be larger than the saved file. Closing a
     * ByteArrayOutputStream has no effect, so calling toByteArray after close is valid.
     */
    private static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
