package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound. The screens' context
 * menus start it with the item, the playlist's asset folder and a RingtoneManager type. It copies
 * the audio (an asset, a local file, the cached copy or a download) to the public folder for that
 * type, adds the copy to MediaStore and sets it as the default. The result goes out as a local
 * RINGTONE_SET or ERROR broadcast, and the user sees it in a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory;
        String column;
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                labelId = R.string.alarm_sound;
                break;
            default:
                sendError(type, getString(R.string.error_invalid_parameters));
                return;
        }
        String label = getString(labelId);
        if ((item == null) || (item.uri == null)) {
            sendError(type, getString(R.string.error_invalid_parameters));
            return;
        }
        if (item.isLiveStream()) {
            sendError(type, getString(R.string.unable_to_set_live_stream, label));
            return;
        }

        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String extension = getExtension(item.uri);
            String name = ((item.title != null) && (item.title.length() > 0)) ? item.title : getBaseName(item.uri);
            File file = new File(dir, name.replaceAll("[^\\w .-]", "_") + "." + extension);
            InputStream in = openAudio(item, folder);
            try {
                copy(in, file);
            } finally {
                in.close();
            }

            // A row left by an earlier copy to the same path is replaced.
            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(column, true);
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            sendError(type, getString(R.string.unable_to_set_x, label));
            return;
        }

        Intent result = new Intent("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        showToast(getString(R.string.x_set, label));
    }

    /**
     * An asset opens from the playlist's folder; a remote item from its cached copy when the audio
     * cache holds one, otherwise over HTTP; anything else is a local path or file:// URI.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if ((cacheMap != null) && cacheMap.isInCache(item.uri)) {
                File cached = new File(cacheMap.getFilePath(item.uri));
                if (cached.exists()) {
                    return new FileInputStream(cached);
                }
            }
            return HttpConnector.open(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** The last path segment of a uri, without its query and extension. */
    private static String getBaseName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            return "sound";
        }
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /** The extension of a uri's last path segment, "mp3" when it has none. */
    private static String getExtension(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return ((dot > 0) && (dot < name.length() - 1)) ? name.substring(dot + 1).toLowerCase() : "mp3";
    }

    private void sendError(int type, String message) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        showToast(message);
    }

    /** Shows text on the main thread; onHandleIntent runs on a worker thread. */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

}
