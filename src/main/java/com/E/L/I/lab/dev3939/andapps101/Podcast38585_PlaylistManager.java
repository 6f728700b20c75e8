/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expansion grows the current playlist from
 * string-array resources, and saving goes through savePlaylist. Each step stores a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. The static
 * currentPlaylist is shared across intents and is replaced after a successful load or expansion. A
 * CANCEL intent is handled early in onStartCommand on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper IntentService pour s'occuper les chargement / expansion / sauvegarde des
 * playlists sur un thread séparé.
 */
public class Podcast38585_PlaylistManager extends IntentService {

    /**
     * Common root of the action and broadcast names; getActionPrefix returns it so receivers can
     * recognize intents that belong to this service.
     */
    private static final String MANAGER_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.";

    private static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";

    /**
     * Actions dispatched by onHandleIntent; CANCEL does its work in onStartCommand and does
     * nothing when it later reaches onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Outcomes are sent with LocalBroadcastManager, so only receivers registered in this process
     * hear them; ERROR carries EXTRA_STATUS plus a file name or playlist id when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Status is persisted under SP_KEY_STATUS as a PlaylistStatus name, so readStatus can report
     * progress from any ContextWrapper without binding to the service.
     */
    private static final String SHARED_PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Extras use their own root, not built from MANAGER_PREFIX, so extra keys do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum file age in milliseconds; a value of 0 or less turns off the age check in
     * loadPlaylist, and onHandleIntent uses one day when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Resource ids of four string arrays read with getStringArray during expansion; a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single intent or service instance; load, expand and
     * setCurrentPlaylist write it, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread, and loadPlaylist then sees this through isCancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so any later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Crée un IntentService
     */
    public Podcast38585_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Podcast38585_PlaylistManager");
    }

    /**
     * Retourne un Intent pour charger un fichier de playlist.
     *
     * @param context  Contexte courant
     * @param fileName Nom du fichier
     * @return un Intent prêt à l'emploi
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist skip the staleness check, unlike a load intent without
        // the extra, which gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Charger une playlist
     *
     * @param fileName Nom du fichier
     * @return Une playlist à partir du fichier d'entrée s'il existe et n'a pas expiré,
     * <code>null</code> autrement
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        // The do/while(false) lets each failure break to the single return with result still null.
        do {
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile == null) {
                break;
            }

            try {
                // The time is taken before the load starts, so the file age is measured from the
                // moment the request began.
                long now = System.currentTimeMillis();

                playlistFile.load(this, fileName);
                // A cancelled load returns null and leaves the status unchanged; only a failed
                // load sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Chargement interrompu
                    if (playlistFile.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    break;
                }
                long fileAge = now - playlistFile.timestamp;
                // Example: with maxAgeMillis at 86400000 (one day) and a file stamped 90000000 ms
                // before now, fileAge exceeds the limit and the status becomes STALE; a negative
                // age, meaning a timestamp in the future, is also treated as stale.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // Le fichier source de la playlist est trop ancien
                    updateStatus(PlaylistStatus.STALE);
                    result = null;
                    break;
                }

                // FRESH is set only after the playlist object is built, and AudioService is told
                // before onHandleIntent broadcasts the result.
                result = playlistFile.createPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        } while (false);

        return result;
    }

    /**
     * Lire le statut actuel de PlaylistManager
     *
     * @param Context Context ayant un SharedPreferences
     * @return statut
     */
    static PlaylistStatus readStatus(ContextWrapper Context) {
        // Returns UNKNOWN when the key was never written; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = Context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Préfixe des actions, permet facilement de distinguer quelles intentes sont
     * destinées à ce service
     *
     * @return préfixe
     */
    public static String getActionPrefix() {
        // The same root also prefixes the broadcast names, so it matches more than the action
        // strings.
        return MANAGER_PREFIX;
    }

    /**
     * Permet de fixer la playlist courante.
     *
     * @param playlist playlist à fixer comme étant la playlist courante
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sauver une playlist
     *
     * @param playlist Playlist à sauver
     * @param fileName Nom du fichier dans lequel la playlist passée sera sauvée
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        Intent broadcastIntent;

        do {
            // A null playlist, or a null or empty file name, skips straight to the ERROR_SAVING
            // tail and an error broadcast.
            if (playlist == null || fileName == null || "".equals(fileName)) {
                break;
            }

            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                // Ecrire la playlist dans un fichier
                playlistFile.save(this, fileName);

                updateStatus(PlaylistStatus.SAVED);

                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the error tail, which runs only when a guard breaks out or
                // save throws.
                return;
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        } while (false);

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Change le statut de PlaylistManager
     *
     * @param newStatus Nouveau statut
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first so that a broadcast sent right afterwards carries the new status;
        // commit writes synchronously, so readStatus sees the value once this returns.
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(SP_KEY_STATUS, newStatus.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Broadcast une erreur arrivée à PlaylistManager
     *
     * @param fileName   Fichier source, si applicable
     * @param expansionList Identifiant de la playlist, si applicable
     */
    private void broadcastError(String fileName, String expansionList) {
        // EXTRA_STATUS carries whatever status was set last, so callers run updateStatus before
        // calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (expansionList != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expansionList);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return playlist courante ou <code>null</code>
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param Context Context ayant un SharedPreferences
     * @return oui/non la playlist est en cours d'expansion
     */
    static boolean isExpanding(ContextWrapper Context) {
        boolean result = false;

        PlaylistStatus curStatus = readStatus(Context);
        if (curStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * @param Context Context ayant un SharedPreferences
     * @return oui/non un fichier playlist est en cours de chargement
     */
    static boolean isLoading(ContextWrapper Context) {
        boolean result = false;

        PlaylistStatus curStatus = readStatus(Context);
        // EXPANDING counts as loading, and isSaving also counts it, so during an expansion
        // isLoading, isSaving and isExpanding all return true.
        if (curStatus == PlaylistStatus.LOADING ||
                curStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * @param Context Context ayant un SharedPreferences
     * @return oui/non la playlist est en cours de sauvegarde
     */
    static boolean isSaving(ContextWrapper Context) {
        boolean result = false;

        PlaylistStatus curStatus = readStatus(Context);
        if (curStatus == PlaylistStatus.SAVING ||
                curStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, so it is ready before the first onHandleIntent call needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrompre le chargement/l'écriture du fichier si nécessaire
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Interrompre l'expansion s'il le faut
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Intent broadcastIntent;
                // LOADING is stored before the file name is checked, so pollers see the request
                // even when it fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long defaultMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // Without the extra, files older than DAY_IN_MILLIS count as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, defaultMaxAgeMillis);

                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                // mid-load reports CANCELLED_LOADING even if a playlist was already built and
                // passed to AudioService.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // broadcaster le rapatriement réussi de la playlist demandée
                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success and before the broadcast, so
                        // receivers calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Intent broadcastIntent;

                updateStatus(PlaylistStatus.EXPANDING);

                // Prendre la playlist stagée/active
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Ressources décrivant les pistes à ajouter à la playlist
                final String playlistId = playlistToExpand.id;
                // All four extras must name string-array resources; 0, the default, is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Optionnel: sauver la playlist agrandie?
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes the empty-string test, so saving can be requested
                // with null, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expanser la playlist
                Playlist expandedPlaylist = null;
                do {
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }

                    if (playlistToExpand == null) {
                        break;
                    }

                    Resources res = getResources();
                    if (res == null) {
                        break;
                    }

                    // The expander takes id and title at construction; the remaining metadata is
                    // copied onto it below before expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander == null) {
                        break;
                    }

                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    playlistExpander.description = playlistToExpand.description;
                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                    playlistExpander.author = playlistToExpand.author;
                    playlistExpander.link = playlistToExpand.link;

                    // If a guard above breaks out first, expandedPlaylist stays null and the
                    // ERROR_EXPANDING branch below runs.
                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                } while (false);

                // Checked before the success branch, so a cancel during expansion takes precedence
                // over a playlist that was already built.
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        // Expansion interrompue
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist switches to the expanded one just below.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, moving
                    // the status through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // L'annulation est traitée dans onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null ? intent.getAction() : null);

        // This runs on the main thread when the intent arrives, unlike onHandleIntent, which waits
        // behind queued work; that lets a cancel reach a load or expansion already in progress.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Interrompre le chargement/l'écriture du fichier si nécessaire
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Interrompre l'expansion s'il le faut
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // super.onStartCommand below still queues this CANCEL intent for onHandleIntent, where
            // it does nothing.
            stopSelf();  // Arrêt ce service quand démarrage annulé
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
