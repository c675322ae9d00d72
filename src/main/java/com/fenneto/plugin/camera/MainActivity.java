/*
 * Game activity that binds ClipImg to itself on creation and forwards every activity result, after
 * the base handling, to ClipImg's onActivityResult, which is how camera, gallery and crop results
 * reach it.
 */
package com.fenneto.plugin.camera;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

// 游戏的启动Activity：把上下文交给ClipImg，并把每个Activity结果转给它
public class MainActivity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClipImg.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ClipImg.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }
}
