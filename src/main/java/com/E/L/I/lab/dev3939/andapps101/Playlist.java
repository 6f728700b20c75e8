package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast screen with the current index and play modes. Playlists come from
 * PlaylistExpander.build() and PlaylistLoader.createPlaylist(). A screen and AudioService share one
 * instance, into which the service writes the current index and the playback state.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        MANUAL
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL
    }

    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    /** "PodcastNNNNN/podcast_playlist_..."; lists with the same id are the same playlist. */
    public String id;
    public String title;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Sub-folder of assets/ that asset tracks are in; none when empty. */
    public String folder;
    /** The episode screen class that shows this list's items. */
    public String ownerClassName;
    /** The part of the id before '/', which the episode screen's class name contains. */
    public String ownerName = "";
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String language;
    public String url;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist() {
    }

    /** True if any track of the arrays is a podcast feed, which the PlaylistManager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they hand a list to AudioService; there is nothing to prepare. */
    public static void ensureLoaded() {
    }

    /** Item i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Sets the current index if i is valid, and tells whether it did. */
    public boolean setCurrentIndex(int i) {
        if (!isValidIndex(i)) {
            return false;
        }
        currentIndex = i;
        return true;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; from the first one to the last only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, and
     * from the last one back to the first only when repeating all tracks.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            boolean hasCurrent = isValidIndex(currentIndex);
            int next = RANDOM.nextInt(hasCurrent ? size - 1 : size);
            currentIndex = (hasCurrent && next >= currentIndex) ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** The same playlist, perhaps another instance of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    private static String ownerNameOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }


    /**
     * Builds a Playlist. A screen adds its tracks from the resource arrays on the UI thread;
     * a PlaylistManager expands them on its worker thread, replacing each podcast feed with the
     * episodes of its RSS feed.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int TIMEOUT_MILLIS = 30000;

        public String id;
        public String title;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's ownerClassName. */
        public String itemClassName;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String language;
        public String url;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** For a screen, which then sets the id and adds its tracks. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four index-aligned arrays, without the network. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four index-aligned arrays, downloading each podcast feed and
         * adding its episodes in its place. Blocks; call it off the UI thread. If a feed cannot be
         * fetched or read, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (!type.isExpandable()) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "Cannot expand feed " + files[i], e);
                        failed = true;
                        break;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, its first track current; null if expand() could not read a feed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.ownerClassName = itemClassName;
            playlist.ownerName = ownerNameOf(id);
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.language = language;
            playlist.url = url;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(0);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Inside expand(). */
        public boolean isRunning() {
            return running;
        }

        /** expand() has not started. */
        public boolean isPending() {
            return !started;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    return readRss(parser, connection.getURL());
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The items of an RSS 2.0 feed that have an enclosure, in feed order: title, description,
         * pubDate text, enclosure URL, iTunes duration and author; the album is the channel title.
         */
        private List<AudioItem> readRss(XmlPullParser parser, URL feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String album = null;
            String channelAuthor = null;
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                boolean rss = "".equals(parser.getNamespace());
                boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                if (parser.getDepth() == 1 && !"rss".equals(name)) {
                    throw new XmlPullParserException("Not an RSS feed: " + name);
                } else if (rss && "item".equals(name)) {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    episode.album = album;
                    episode.artist = channelAuthor;
                } else if (episode == null) {
                    if (rss && "title".equals(name) && parser.getDepth() == 3) {
                        album = parser.nextText();
                    } else if (itunes && "author".equals(name)) {
                        channelAuthor = parser.nextText();
                    }
                } else if (rss && "title".equals(name)) {
                    episode.title = parser.nextText();
                } else if (rss && "description".equals(name)) {
                    episode.description = parser.nextText();
                } else if (rss && "pubDate".equals(name)) {
                    episode.date = parser.nextText();
                } else if (rss && "enclosure".equals(name) && parser.getAttributeValue(null, "url") != null) {
                    episode.uri = new URL(feedUrl, parser.getAttributeValue(null, "url")).toString();
                } else if (itunes && "duration".equals(name)) {
                    episode.duration = parseDuration(parser.nextText());
                } else if (itunes && "author".equals(name)) {
                    episode.artist = parser.nextText();
                }
            }
            return episodes;
        }

        /** "SS", "MM:SS" or "HH:MM:SS" in seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int)Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }


    /** Saves a playlist as JSON in an app-private file and reads it back. */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            /** The file was read but held no playlist. */
            FAILED,
            CANCELLED
        }

        /** The PlaylistManager sets CANCELLED from the main thread to stop a load or save. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                String text = readText(context.openFileInput(filename));
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: an unknown mode or track type name.
                Log.w(TAG, "Cannot read playlist " + filename, e);
                playlist = null;
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                if (state == LoadState.CANCELLED) {
                    return;
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static String readText(InputStream in) throws IOException {
            Reader reader = new InputStreamReader(in, "UTF-8");
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("ownerName", playlist.ownerName);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("url", playlist.url);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("date", item.date);
                jsonItem.put("duration", item.duration);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("type", item.type.token());
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.ownerName = json.getString("ownerName");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.category = string(json, "category");
            playlist.language = string(json, "language");
            playlist.url = string(json, "url");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"),
                        string(jsonItem, "description"), AudioItem.TrackType.fromToken(jsonItem.getString("type")));
                item.date = string(jsonItem, "date");
                item.duration = jsonItem.getInt("duration");
                item.artist = string(jsonItem, "artist");
                item.album = string(jsonItem, "album");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        /** A value put as null is absent from the JSON text, and reads back as null. */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
