/*
 * Runs each request on IntentService's worker thread. It reads the track, its asset folder and the
 * sound type from the extras, then opens the track from the assets or from its URL. It stores the
 * track in the media store in the folder for that sound type and makes the new entry the default
 * for that type. From Android Q on it writes through the content resolver; before that it writes a
 * public file and registers the file's path. Any I/O or runtime failure turns the result into
 * ERROR, and one local broadcast goes out in either case.
 */
package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: adds a copy of it (from the
 * assets, or fetched when remote) to the media store in the folder for that kind of sound and makes
 * it the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names and the result actions.
     */
    private static final String P = "com.mivorio.dev686881.app843150.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone. Any type other than alarm or
        // notification also lands in the ringtones folder, for example TYPE_ALARM gives
        // DIRECTORY_ALARMS, and 99 gives DIRECTORY_RINGTONES.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The stored name is the URI's last path segment, so two tracks ending in the same segment
        // are written under the same name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of these three flags is true for the three known types; for any other type
        // value all three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        String result = P + "RINGTONE_SET";
        // Try-with-resources closes the input on every path. With folder "tones" and uri "a.mp3"
        // the asset path is "tones/a.mp3", and with a null or empty folder it is just "a.mp3".
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri;
            // From Q the entry is inserted first, with a relative path instead of a file path, and
            // its content is then written through the resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws an IOException, which is reported as ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row is inserted after the file is complete and points to it through the DATA
                // column.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Receives the content URI returned by insert, so it follows the entry just created.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = P + "ERROR";
        }
        // The intent carries CATEGORY_DEFAULT, so only receivers whose filter lists that category
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes only the output, even when reading or writing fails; the input belongs to the
     * caller's try block. Each pass writes just the count bytes read, so a short final read of 100
     * bytes writes 100, not 8192.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
