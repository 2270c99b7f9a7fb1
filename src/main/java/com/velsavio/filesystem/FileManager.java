package com.velsavio.filesystem;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.velsavio.framework.Velsavio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens the engine's files by storage location and path relative to it.
 */
public class FileManager {
    /**
     * The app's packaged assets.
     */
    public static final int STORAGE_TYPE_ASSETS = 0;
    /**
     * The app's private files directory.
     */
    public static final int STORAGE_TYPE_FILES = 1;

    /**
     * A missing file, or an unknown storage location, throws.
     */
    public static AssetFileDescriptor getAssetFileDescriptor(int storageType, String path) throws IOException {
        Context context = Velsavio.getActivity();
        if (storageType == STORAGE_TYPE_ASSETS) {
            return context.getAssets().openFd(path);
        } else if (storageType == STORAGE_TYPE_FILES) {
            File file = new File(context.getFilesDir(), path);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        throw new FileNotFoundException("Unknown storage type " + storageType + " for: " + path);
    }
}
