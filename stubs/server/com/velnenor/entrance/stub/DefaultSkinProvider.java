/*
 * Stands in for the skin manager's default-skin provider on the device (authority
 * com.velnenor.runtimeskinning.provider.defaultskin): call "getDefaultSkin" answers the package it
 * was given under "defaultSkin".
 */
package com.velnenor.entrance.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class DefaultSkinProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.runtimeskinning.provider.defaultskin";

    private volatile String mDefaultSkin;

    public void setDefaultSkin(String skinPackage) {
        mDefaultSkin = skinPackage;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getDefaultSkin".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putString("defaultSkin", mDefaultSkin);
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
