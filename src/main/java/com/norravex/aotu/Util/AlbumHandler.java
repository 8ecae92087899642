/*
 * Copies an image from the app's external files directory into the device's image media store,
 * titled with the file's base name plus a millisecond timestamp.
 */
package com.norravex.aotu.Util;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class AlbumHandler {

    private Context _context;

    public AlbumHandler(Context c) {
        _context = c;
    }

    public void saveFileToAlbum(String filename) {
        String completeName = null;
        // For "shot.png" lastIndexOf gives 4 and the title becomes "shot_" plus the current time;
        // with no dot, or a dot only at index 0, the title stays null.
        int index = filename.lastIndexOf(".");
        if(index > 0){
            completeName = filename.substring(0,index)+"_"+System.currentTimeMillis();
        }
        File path = _context.getExternalFilesDir(null);
        File file = new File(path, filename);
        try {
            MediaStore.Images.Media.insertImage(_context.getContentResolver(),
                    file.getPath(), completeName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
