package com.E.L.I.lab.dev3939.andapps101;

/**
 * The part of a podcast screen that the shared track-info helpers (TrackInfoDownloadListener,
 * TrackInfoLoadedCallback, ShowTrackInfoRunnable) fill in, so one helper class serves every screen
 * that uses it (Podcast38569, Podcast38575). Such a screen extends this class and declares none
 * of these fields itself: a field of its own with the same name would hide the one the helpers
 * write.
 */
abstract class TrackInfoActivity extends AndromoActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    /** Closes dialog 3 and shows the stream status in dialog 2 (result null or DownloadResult.empty(): none). */
    abstract void showTrackInfo(AudioItem item, DownloadResult result);

    /** Before the fields are filled: clears the earlier track info. */
    abstract void clearTrackInfo();

    /** After the fields are filled: puts them into the dialog's views. */
    abstract void updateTrackInfoViews();

    /** Just before dialog 2 is shown; does not read the fields. */
    abstract void prepareTrackInfoDialog();
}
