package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the track's file to
 * the shared folder of that sound type, adds it to the media store and makes it the default.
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
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                new File(item.uri).getName());
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            return false;
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        if (uri == null)
            uri = Uri.fromFile(target);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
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
