/*
 * Callback pair through which ClipImg reports a finished crop or a failure.
 */
package com.fenneto.plugin.camera;

import android.graphics.Bitmap;

// 剪切结果的回调接口，由调用方通过 ClipImg.setOnClipListener 传入
public interface ClipImgListener
{
    void onClipSuccess(String path, Bitmap bitmap);

    void onClipFail();
}
