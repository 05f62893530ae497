package com.fenvanix.wisconsinusa;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the track's file to
 * the shared folder of that sound type through the media store and makes it the default.
 * Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.fenvanix.wisconsinusa.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
        boolean set = false;
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                set = setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The source is opened first, so a missing file ends here before anything is created.
        try (InputStream in = open(item, folder)) {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? insertMedia(in, item, directory, type) : copyToFolder(in, item, directory, type);
            if (uri == null)
                return false;
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        }
    }

    /**
     * From Q on the media store owns the shared folders: the sound is added as a pending item
     * in the type's folder, written through the content resolver, then published.
     */
    private Uri insertMedia(InputStream in, AudioItem item, String directory, int type) throws IOException {
        String name = fileName(item);
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null)
            return null;
        boolean done = false;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null)
                throw new IOException("cannot write " + uri);
            copy(in, out);
            done = true;
        } finally {
            if (!done)
                resolver.delete(uri, null, null);
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    /**
     * Before Q the sound is copied into the type's shared folder and the file is added to the
     * media store.
     */
    private Uri copyToFolder(InputStream in, AudioItem item, String directory, int type) throws IOException {
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName(item));
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            return null;
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        ContentValues values = describe(item, target.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        return uri != null ? uri : Uri.fromFile(target);
    }

    private static ContentValues describe(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * The last part of the item's path, without a query.
     */
    private static String fileName(AudioItem item) {
        String name = item.hasShareableUri() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        return name != null && name.length() > 0 ? name : "sound.mp3";
    }

    /**
     * The file's audio type; the media store takes only audio types for audio items.
     */
    private static String mimeType(String name) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));
        return mime != null && mime.startsWith("audio/") ? mime : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    /**
     * An asset is found in the playlist folder, a web track at its address, anything else is a
     * file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        if (item.hasShareableUri())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }
}
