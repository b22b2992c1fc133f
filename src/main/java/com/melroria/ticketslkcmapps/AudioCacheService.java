/*
 * Keeps a cache of downloaded audio files, keyed by source URI, in an in-memory AudioCacheMap tied
 * to a cache file name, and runs it as an Android service. Work goes to separate services:
 * FileDownloader downloads, AudioCacheSaver and AudioCacheLoader write and read the cache file,
 * and AudioCacheUpdater marks downloads in caches that are not current. Their local broadcasts
 * come back through four inner receivers, which update item status and send the results on as
 * AudioCache broadcasts. A static registry maps file names to cache maps, so maps are found by
 * name. Each started download raises a counter behind a foreground notification; each end lowers
 * it, and at zero the cache is saved if it changed and the service leaves the foreground.
 */
package com.melroria.ticketslkcmapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods act on currentCache, which onDestroy sets to null; the accessors then return
 * empty fallbacks.
 */
public class AudioCacheService extends Service implements CacheListener
{
  /**
   * Name of the cache file the current map belongs to. It is empty until selectCache sets it, and
   * while it is empty startSaver ignores saves, so saveIfChanged does nothing.
   */
  String                currentFilename = "";
  /**
   * Set in onCreate. Every broadcast helper uses it, so nothing may broadcast before onCreate
   * runs.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Static, so maps registered by file name outlive any one service instance. registerCache
   * creates it lazily and getCache reads it.
   */
  private static Map<String,AudioCacheMap> cacheRegistry;
  private ItemStatusListener externalListener;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Name of the save in flight, or empty. A second startSaver for the same name is dropped, and
   * saver replies for other names are ignored.
   */
  private String        savingFilename;
  /**
   * Name of the load in flight, or empty. startLoader skips a name that is already loading, and
   * loader cancel and error replies must match it.
   */
  private String        loadingFilename;
  /**
   * A file name to load once the current save reports back. It is cleared when that load starts or
   * when the same file finishes loading.
   */
  private String        queuedFilename = "";
  /**
   * The four receivers are created and registered in onCreate and unregistered in onDestroy; a
   * null field means the receiver is not registered.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private Set<String>   pendingDownloads;  // set of From_URIs currently downloading
  /**
   * Raised through showForegroundNotification for each download started, and lowered when a pending
   * or current-cache download ends. It is clamped at zero, and reaching zero saves and leaves the
   * foreground.
   */
  private int           activeDownloads;
  /**
   * A save is due when lastChangeTime is strictly later than lastSaveTime. statusListener and the
   * loader receiver raise the first, and the saver receiver sets the second when a save reports
   * SAVED.
   */
  private long          lastChangeTime;    // time of last cache change
  private long          lastSaveTime;      // time of last cache save

  /**
   * Handles FileDownloader broadcasts. A broadcast counts here when its cache file name equals
   * currentFilename, or its URI is in currentCache, or, for cancel and error, the URI is pending.
   * Only broadcasts for the current file or a pending URI lower activeDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { AudioCacheMap  cache;
      String         action, filename, fromUri, toPath, error;
      boolean        notify, current;

      action = intent.getAction();

      // determine if broadcast is for the current cache:
      current = false;
      filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.AUDIO_CACHE_FILENAME");
      // cache is currentCache in both branches. current only lets a URI through without the
      // contains check.
      if (filename != null && filename.equals(currentFilename))
      { // if it's the current cache we don't have to check pendingDownloads
        cache = currentCache;
        current = true;
      }
      else
        cache = currentCache;

      if ("com.melroria.ticketslkcmapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
      { // notify that downloading has started:
        fromUri = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        // The URI is marked pending so that its end broadcast later lowers the count. If
        // download() already added it, the Set keeps one copy, and nothing here raises
        // activeDownloads.
        if (fromUri != null && fromUri.length() > 0 &&
            (current || cache.contains(fromUri)))
        { toPath = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
          trackPending(fromUri);  // add to pending list
          broadcastDownloading(fromUri, toPath);
        }
      }
      // This is a separate if rather than an else-if after the DOWNLOADING test. The actions are
      // distinct, so at most one branch runs.
      if ("com.melroria.ticketslkcmapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
      { // a song has successfully been downloaded - update the cache:
        fromUri = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        // A DOWNLOADED broadcast without a URI is dropped at once, before both the current-cache
        // step and the other-cache step.
        if (fromUri == null || fromUri.length() == 0) return;
        notify = false;  // set to true if the active download count should be decremented
        if (current || cache.contains(fromUri))
        { toPath = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.TO_PATH");
          // deleteCache later undoes this flag with setFlag(false) after a delete.
          cache.setFlag(fromUri,true);
          cache.setStatus(fromUri,CacheItem.ItemStatus.DOWNLOADED);
          // if the file should be played when finished downloading, do that first:
          if (intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY",false))
          { PendingIntent pIntent = intent.getParcelableExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY_INTENT");
            if (pIntent != null)
            { try { pIntent.send(); } catch (PendingIntent.CanceledException e) { /*ignore*/ }
            }
          }
          // notify is read before the URI leaves pendingDownloads. isPending would be false
          // afterwards, and the count would not fall.
          notify = current || isPending(fromUri);
          if (pendingDownloads != null)
          { pendingDownloads.remove(fromUri);  // no longer pending
            // An emptied set is dropped to null. trackPending recreates it, and isPending treats
            // null as not pending.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          broadcastDownloaded(fromUri, toPath);
          // Reaching zero means no download this service started is still running, so the cache is
          // saved if it changed and the notification is removed. A count that goes below zero is
          // clamped, so extra end broadcasts never leave it negative.
          if (notify)
          { activeDownloads--;
            if (activeDownloads <= 0)
            { activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        // if the download belongs to another cache, let AudioCacheUpdater
        // set the corresponding item in that cache to downloaded:
        if (!current)
        { toPath = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.TO_PATH");
          // This is reached whenever the file name differs from currentFilename, even if the URI
          // was also in currentCache, so such a download updates both maps. All three values must
          // be non-empty. The original extras are copied first, then the file name, KEY and PATH
          // are set over them.
          if (filename != null && filename.length() > 0 &&
              fromUri != null && fromUri.length() > 0 &&
              toPath != null && toPath.length() > 0)
          { Intent  updaterIntent = new Intent("com.melroria.ticketslkcmapps.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null, getApplicationContext(),
                                               AudioCacheUpdater.class);
            if (intent != null) updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.melroria.ticketslkcmapps.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.melroria.ticketslkcmapps.extra.KEY",fromUri);
            updaterIntent.putExtra("com.melroria.ticketslkcmapps.extra.PATH",toPath);
            // AudioCacheUpdaterReceiver handles the AudioCacheUpdater SAVED, CANCELLED and ERROR
            // broadcasts for this key, and lowers the count only if the key is still pending.
            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.FileDownloader.broadcast.PROGRESS".equals(action))
      { // update notification progress:
        fromUri = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (current || cache.contains(fromUri)))
        { long currentBytes = intent.getLongExtra("com.melroria.ticketslkcmapps.extra.PROGRESS_BYTES",0);
          long totalBytes = intent.getLongExtra("com.melroria.ticketslkcmapps.extra.TOTAL_BYTES",0);
          toPath = "";
          // filename is reused here to hold TO_PATH. Only the part after the last '/' (or, failing
          // that, the last backslash) is shown, so "/cache/a1.tmp" shows "a1.tmp".
          filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.TO_PATH");
          if (filename != null)
          { toPath = filename;
            int i = filename.lastIndexOf('/');
            if (i < 0) i = filename.lastIndexOf('\\');
            if (i >= 0) toPath = filename.substring(i+1);
          }
          NotificationCompat.Builder  builder;
          Notification                notification;
          builder = getNotificationBuilder().setContentText(toPath);
          // Both byte counts default to 0 when the extra is missing and are cast to int for
          // setProgress.
          builder.setProgress((int)totalBytes,(int)currentBytes,false);
          notification = builder.build();
          // This posts under the same id that startForeground uses, so it replaces the foreground
          // notification in place. The builder is shared, so this content text stays until
          // download() clears it.
          notificationManager.notify(R.id.audio_download_notification,notification);
        }
      }
      else if ("com.melroria.ticketslkcmapps.FileDownloader.broadcast.CANCELLED".equals(action))
      { // for another cache, only a pending download is ended here:
        fromUri = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (current || cache.contains(fromUri) || isPending(fromUri)))
        { if (current || cache.contains(fromUri)) cache.setStatus(fromUri,CacheItem.ItemStatus.CANCELLED);
          notify = current || isPending(fromUri);
          if (pendingDownloads != null)
          { pendingDownloads.remove(fromUri);  // no longer pending
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if (notify)
          { activeDownloads--;
            if (activeDownloads <= 0)
            { activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.FileDownloader.broadcast.ERROR".equals(action))
      { // for another cache, only a pending download is ended here:
        fromUri = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (current || cache.contains(fromUri) || isPending(fromUri)))
        { if (current || cache.contains(fromUri)) cache.setStatus(fromUri,CacheItem.ItemStatus.ERROR);
          error = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.ERROR_MESSAGE");
          // With a message, the ERROR broadcast carries it in the FILE extra. Without one,
          // broadcastError sends an empty FILE.
          if (error != null && error.length() > 0)
          { Intent errorIntent = new Intent();
            errorIntent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.melroria.ticketslkcmapps.extra.FILE",error);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else
            broadcastError();
          // Same count-down as for DOWNLOADED: notify is read before the URI leaves the pending
          // set.
          notify = current || isPending(fromUri);
          if (pendingDownloads != null)
          { pendingDownloads.remove(fromUri);  // no longer pending
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if (notify)
          { activeDownloads--;
            if (activeDownloads <= 0)
            { activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles results of the SET_DOWNLOADED requests sent for other caches. Only a key still in
   * pendingDownloads lowers activeDownloads, so each counted download is released once, whichever
   * receiver sees its end first. A download started here whose URI is no longer in currentCache
   * after a cache switch is released here rather than in FileDownloaderReceiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String        key, path;

      String  action = intent.getAction();
      if ("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.SAVED".equals(action))
      { key = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.KEY");
        if (key != null && key.length() > 0)
        { path = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.PATH");
          // Autoplay fires here for downloads of other caches, because FileDownloaderReceiver
          // fires it only for URIs that pass its current-cache check.
          if (intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY",false))
          { PendingIntent pIntent = intent.getParcelableExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY_INTENT");
            if (pIntent != null)
            { try { pIntent.send(); } catch (PendingIntent.CanceledException e) { /*ignore*/ }
            }
          }
          if (isPending(key))
          { if (pendingDownloads != null)
            { pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0)
            { activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else  // not pending download - don't change activeDownloads
            broadcastDownloaded(key, path);
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      { key = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.KEY");
        // Cancel and error for a key that is not pending are ignored entirely, with no broadcast.
        if (key != null && key.length() > 0 && isPending(key))
        { if (pendingDownloads != null)
          { pendingDownloads.remove(key);  // no longer pending
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0)
          { activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.ERROR".equals(action))
      { key = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key))
        { if (pendingDownloads != null)
          { pendingDownloads.remove(key);  // no longer pending
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0)
          { activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Matches saver replies against savingFilename. Replies for any other name, or arriving after
   * onDestroy cleared the name, are ignored. Each outcome clears savingFilename so the next save
   * of that name can start, then starts any load queued behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String         action, filename;

      action = intent.getAction();

      if ("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.SAVED".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        { lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          { startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        { broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          { startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.ERROR".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        { broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0)
          { startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. A normal load is applied only when it is for currentFilename. A
   * MERGE_AND_DELETE load folds another cache file into the current one and deletes that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    { String         action, filename;

      action = intent.getAction();

      if ("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.LOADED".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        if (filename != null && filename.length() > 0)
        { if (intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.MERGE_AND_DELETE",false))
          { boolean updated = false;
            // Merging the current file into itself is skipped, so nothing changes and no LOADED is
            // sent.
            if (filename.length() > 0 && !filename.equals(currentFilename))
            { AudioCacheMap c = getCache(filename);
              if (c != null)
              { // cache has been read into memory
                c.fileRemovalListener = mapListener;
                c.itemStatusListener = statusListener;
                // mergeFrom runs before the switch, while currentCache still holds the old map.
                if (c != currentCache && currentCache != null)
                  c.mergeFrom(currentCache);
                currentCache = c;
                registerCache(currentFilename,currentCache);
                File        file = getFileStreamPath(filename);
                String      path = file.getAbsolutePath();
                if (file.exists()) new DeleteTask(new DeleteTask.DeleteCallback()
                  { @Override
                    public void onResult(boolean success)
                    {
                    }
                  }).execute(path);
                markNotFound(AudioCacheService.this,filename);
                if (cacheRegistry != null) cacheRegistry.remove(filename);
                updated = true;
              }
            }
            if (updated)
            { lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename))
          { selectCache(filename, true);
            if (filename.equals(queuedFilename)) queuedFilename = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          // Cleared for every LOADED of the loading name, including merges and loads of files that
          // are not current.
          if (filename.equals(loadingFilename)) loadingFilename = "";
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename))
        { broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        // For a merge, a missing file is only recorded in preferences. No error is broadcast and
        // loadingFilename is left unchanged.
        if (intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.MERGE_AND_DELETE",false))
          markNotFound(AudioCacheService.this,filename);
        else
        { if (filename != null && filename.equals(loadingFilename))
          { broadcastError();  // file not found
            loadingFilename = "";
          }
        }
      }
      else if ("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.ERROR".equals(action))
      { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
        // Merge errors are ignored, and loadingFilename is left unchanged.
        if (!intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.MERGE_AND_DELETE",false))
        { if (filename != null && filename.equals(loadingFilename))
          { broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  // File removal listener should be called whenever a file is physically
  // removed from the file system:
  private AudioCacheMap.FileRemovalListener mapListener =
    new AudioCacheMap.FileRemovalListener()
    { @Override
      public void onFileRemoved(String key, String path, boolean success)
      { if (success) broadcastDeleted(key,path);
        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
      }
    };

  /**
   * Field initializers run in text order, so mapListener above is already set here; moving this
   * line above it would pass null. statusListener is declared below, so onCreate attaches it.
   */
  AudioCacheMap         currentCache = new AudioCacheMap(getDefaultCacheSize(),mapListener);

  // item status listener is called whenever a CacheItem status is changed.
  // It broadcasts a status change message.
  // The external ItemStatusListener will also be notified, if it's non-null.
  private ItemStatusListener statusListener = new ItemStatusListener()
    { @Override
      public void onItemStatusChanged(String key, CacheItem.ItemStatus status)
      { lastChangeTime = System.currentTimeMillis();
        // lastChangeTime is set on every status change, so any change made through the map makes
        // hasUnsavedChanges true until the next successful save.
        Intent intent = new Intent();
        intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so a receiver can turn it back with
        // ItemStatus.valueOf.
        intent.putExtra("com.melroria.ticketslkcmapps.extra.STATUS",status.name());
        intent.putExtra("com.melroria.ticketslkcmapps.extra.FILE",key);
        broadcastManager.sendBroadcast(intent);
        if (externalListener != null)
          externalListener.onItemStatusChanged(key,status);
      }
    };

  // The broadcastDeleted method may be called when a file is physically
  // removed from the file system:
  final void broadcastDeleted(String key, String path)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI",key);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.TO_PATH",path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Each helper sends one local broadcast with CATEGORY_DEFAULT through LocalBroadcastManager, so
   * only receivers in this process see it.
   */
  final void broadcastDownloading(String fromUri, String toPath)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI",fromUri);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.TO_PATH",toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastSaved(String filename)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FILENAME",filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // An empty FILE marks an error with no file and no message. broadcastErrorMessage fills in
    // both extras.
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FILE","");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String filename, String error)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.ERROR_MESSAGE",error);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FILE",filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI",fromUri);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.TO_PATH",toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Passed as the size argument of every AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize()
  { return 1024;
  }

  /**
   * Creates the set lazily. Adding a key that is already present changes nothing.
   */
  private void trackPending(String key)
  { if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  /**
   * A null set (no pending downloads) or a null key counts as not pending.
   */
  final boolean isPending(String key)
  { return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
  }

  /**
   * Built once and reused for the start notification and for progress updates. Channel
   * "audio_cache" is the one onCreate creates on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  { if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each call adds one active download. download() calls it only when it starts a FileDownloader,
   * so every raise is matched by that download's end.
   */
  private void showForegroundNotification(Notification notification)
  { activeDownloads++;
    // Every call uses the same id, so several downloads share one notification rather than
    // stacking.
    startForeground(R.id.audio_download_notification,notification);
  }

  /**
   * The comparison is strict, so a change stamped in the same millisecond as the last save does
   * not count.
   */
  private boolean hasUnsavedChanges()
  { return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves currentCache under currentFilename. With no current file name, startSaver does nothing.
   */
  private void saveIfChanged()
  { if (hasUnsavedChanges())
    {
      startSaver(currentFilename,currentCache);
    }
  }

  /**
   * Returns null for a null or empty name, before any map is registered, or for a name that is not
   * registered.
   */
  public static AudioCacheMap getCache(String filename)
  { if (filename != null && filename.length() > 0 && cacheRegistry != null)
      return cacheRegistry.get(filename);
    else
      return null;
  }

  /**
   * A null cache removes the entry, which keeps nulls out of the ConcurrentHashMap. Null or empty
   * names are ignored.
   */
  public static void registerCache(String filename, AudioCacheMap cache)
  { if (filename != null && filename.length() > 0)
    {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<>();
      if (cacheRegistry != null)
      { if (cache != null)
          cacheRegistry.put(filename,cache);
        else
          cacheRegistry.remove(filename);
      }
    }
  }

  /**
   * Writes "notfound_" + filename = true into the private "AudioCacheService" preferences, and
   * apply() stores it in the background. For example, "b" sets the key "notfound_b".
   */
  private static void markNotFound(Context context, String filename)
  { if (filename != null && filename.length() > 0)
    { SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
      if (prefs != null)
      { SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        { editor.putBoolean("notfound_" + filename,true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns empty once onDestroy has cleared currentCache.
   */
  public final String getCachePath()
  { if (currentCache != null)
      return currentCache.getDirectory();
    else
      return "";
  }

  // add item to cache (with optional overwrite) and download it
  public final boolean download(String urlSpec, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  { File dir;
    String tempPath, cachedPath;

    // Returns true if the URI is already downloading, is cached with its file on disk while
    // overwrite is false, or a download was started. Returns false for a null or empty URI, no
    // current map, or no network. The pending check comes first, so repeated requests never start
    // a second download.
    if (isPending(urlSpec))
    { // already downloading
      return true;
    }
    if (currentCache != null && urlSpec != null && urlSpec.length() > 0)
    { if (!overwrite && currentCache.isCached(urlSpec))
      { cachedPath = currentCache.getFilePath(urlSpec);
        // A cached entry whose file has gone is downloaded again rather than reported as present.
        if (new File(cachedPath).exists())
        { currentCache.setStatus(urlSpec,CacheItem.ItemStatus.READY);
          broadcastAlreadyInCache(urlSpec, cachedPath);
          return true;
        }
      }
      if (NetworkUtils.isNetworkAvailable())
      { currentCache.setStatus(urlSpec,CacheItem.ItemStatus.QUEUED);

        // The cache directory is created if needed before the downloader writes into it.
        dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        // setPath stores the temp path, so the getFilePath call below returns it as the
        // downloader's TO_PATH.
        tempPath = currentCache.makeTempPath(urlSpec);
        currentCache.setPath(urlSpec,tempPath);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI",urlSpec);
        i.putExtra("com.melroria.ticketslkcmapps.extra.TO_PATH",currentCache.getFilePath(urlSpec));
        i.putExtra("com.melroria.ticketslkcmapps.extra.ACCEPT_HEADER","audio/*");
        i.putExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY",autoplay);
        // The cache file name lets FileDownloaderReceiver tell this cache's downloads from those
        // of another cache after a switch.
        i.putExtra("com.melroria.ticketslkcmapps.extra.AUDIO_CACHE_FILENAME",currentFilename);
        i.putExtra("com.melroria.ticketslkcmapps.extra.TIMESTAMP",System.currentTimeMillis());
        if (autoplayIntent != null)
          i.putExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY_INTENT",autoplayIntent);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether an existing cached copy is reused above.
        i.putExtra("com.melroria.ticketslkcmapps.extra.OVERWRITE",false);
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        i.putStringArrayListExtra("com.melroria.ticketslkcmapps.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimes);
        // The content text is cleared, dropping any file name left by earlier progress updates on
        // the shared builder.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(i);

        // Marked pending so that later requests for the URI return early and its end broadcast
        // lowers the count.
        trackPending(urlSpec);
        return true;
      }
    }
    return false;
  }

  // download without overwrite or autoplay
  public final boolean downloadQuietly(String filename)
  { return download(filename,false,false,null);
  }

  // delete a cached item
  public final boolean deleteCache(final String filename)
  {
    // Returns true for any cached key, even when the path is empty or the delete is still running
    // in the background. Returns false for an unknown key, an empty name or no map.
    if (currentCache != null && filename != null && filename.length() > 0)
    { if (currentCache.isCached(filename))
      { final String path = currentCache.getFilePath(filename);
        if (path != null && path.length() > 0)
        { if (new File(path).exists())
          { new DeleteTask(new DeleteTask.DeleteCallback()
            { @Override
              public void onResult(boolean success)
              { if (success)
                { currentCache.setFlag(filename,false);
                  currentCache.setStatus(filename,CacheItem.ItemStatus.READY);
                  broadcastDeleted(filename,path);
                }
                else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,path));
              }
            }).execute(path);
          }
          else
          { currentCache.setFlag(filename,false);
            currentCache.setStatus(filename,CacheItem.ItemStatus.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * This and the accessors below forward to currentCache. Once it is null they fall back to an
   * empty item, false or "", and the setters do nothing.
   */
  public final CacheItem getItem(String filename)
  { if (currentCache != null)
      return currentCache.getItem(filename);
    else
      return CacheItem.empty();
  }

  public final boolean hasItem(String filename)
  { if (currentCache != null)
      return currentCache.contains(filename);
    else
      return false;
  }

  public final boolean isCached(String filename)
  { if (currentCache != null)
      return currentCache.isCached(filename);
    else
      return false;
  }

  public final String getItemFilePath(String filename)
  { if (currentCache != null)
      return currentCache.getFilePath(filename);
    else
      return "";
  }

  public final String getItemTempPath(String filename)
  { if (currentCache != null)
      return currentCache.getTempPath(filename);
    else
      return "";
  }

  public final void setItemStatus(String filename, CacheItem.ItemStatus status)
  { if (currentCache != null)
      currentCache.setStatus(filename,status);
  }

  public final void setItemStatusAt(String filename, int duration, CacheItem.ItemStatus status)
  { if (currentCache != null)
      currentCache.setStatusAt(filename,duration,status);
  }

  public final void setItemFlag(String filename, boolean flag)
  { if (currentCache != null)
      currentCache.setFlag(filename,flag);
  }

  public final void setItemPriority(String filename, int priority)
  { if (currentCache != null)
      currentCache.setPriority(filename,priority);
  }

  /**
   * The map is registered first so that getCache(filename) finds it by name while the save runs.
   * savingFilename is set so the saver's reply is matched and a second save of the same name is
   * skipped until then.
   */
  private void startSaver(String filename, AudioCacheMap cache)
  { Intent     saveIntent;

    if (filename != null && filename.length() > 0 && cache != null)
    { if (filename.equals(savingFilename)) return;
      saveIntent = new Intent(this,AudioCacheSaver.class);
      registerCache(filename,cache);
      saveIntent.putExtra("com.melroria.ticketslkcmapps.extra.FILENAME",filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this,saveIntent);
    }
  }

  /**
   * Always saves currentCache, under whichever name is given.
   */
  final void saveCache(String filename)
  { startSaver(filename,currentCache);
  }

  /**
   * Makes the map registered under filename current. If none is registered, a new empty map is
   * registered instead and a load is started to fill it, and no merge happens even with
   * forceMerge. With a registered map, forceMerge first folds the old current map into it.
   * currentFilename is updated in both cases, before any load finishes.
   */
  final void selectCache(String filename, boolean forceMerge)
  {
    AudioCacheMap cache = getCache(filename);

    if (cache == null)
    { currentCache = new AudioCacheMap(getDefaultCacheSize(),mapListener);
      currentCache.itemStatusListener = statusListener;
      registerCache(filename,currentCache);
      startLoader(filename);
    }
    else
    { cache.fileRemovalListener = mapListener;
      cache.itemStatusListener = statusListener;
      if (forceMerge)
      { if (currentCache != null && cache != currentCache)
          cache.mergeFrom(currentCache);
      }
      currentCache = cache;
    }
    currentFilename = filename;
  }

  /**
   * Skips a null or empty name and a name that is already loading. loadingFilename is set before
   * the loader starts so that its replies can be matched.
   */
  final void startLoader(String selectFilename)
  { if (selectFilename != null && selectFilename.length() > 0 && !selectFilename.equals(loadingFilename))
    { Intent loadIntent = new Intent(this,AudioCacheLoader.class);
      loadIntent.putExtra("com.melroria.ticketslkcmapps.extra.FILENAME",selectFilename);
      loadingFilename = selectFilename;
      startService(loadIntent);
      if (selectFilename.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath)
  { Intent intent = new Intent();
    intent.setAction("com.melroria.ticketslkcmapps.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.FROM_URI",fromUri);
    intent.putExtra("com.melroria.ticketslkcmapps.extra.TO_PATH",toPath);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Clients get a CacheBinder that holds this service.
    return new CacheBinder<AudioCacheService>(this);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onCreate()
  { NotificationChannel c;

    // The broadcast manager and notification manager are set up first, because the receivers and
    // listeners registered below broadcast and notify through them.
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O on. This id matches the builder's
    // "audio_cache" channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    { c = new NotificationChannel("audio_cache",
                                  getString(R.string.audio_manager_notification_channel),
                                  NotificationManager.IMPORTANCE_LOW);
      c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      c.setShowBadge(false);
      c.enableLights(false);
      c.enableVibration(false);
      notificationManager.createNotificationChannel(c);
    }

    // The map made by the field initializer is kept, and a new one is made only if it is null or
    // the shared EMPTY map. statusListener is attached here because it is declared after
    // currentCache.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(getDefaultCacheSize(),mapListener);
    currentCache.itemStatusListener = statusListener;

    if (downloaderReceiver == null)
    { IntentFilter filter = new IntentFilter("com.melroria.ticketslkcmapps.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.melroria.ticketslkcmapps.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.melroria.ticketslkcmapps.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.melroria.ticketslkcmapps.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.melroria.ticketslkcmapps.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // The service starts with no save in flight, so no stale name blocks a save.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // The service starts with no load in flight, so no stale name blocks a load.
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.melroria.ticketslkcmapps.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are removed before the final save, so this instance does not handle that save's
    // reply.
    if (downloaderReceiver != null)
    { broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    { broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    { broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null)
    { broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while currentCache is still set, because it saves that map under currentFilename.
    saveIfChanged();
    if (currentCache != null)
    { currentCache.itemStatusListener = null;
      currentCache.fileRemovalListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  { String      action, filename;

    action = intent.getAction();
    // Actions are matched exactly. An unknown action falls through and only START_NOT_STICKY is
    // returned.
    if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.START"))
    { // nothing to do
    }
    else if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.SAVE_CACHE"))
    { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
      // An empty FILENAME defaults to currentFilename. If both are empty, startSaver ignores the
      // request.
      if (filename == null || filename.length() == 0)
      { if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      // With ONLY_IF_CHANGED true, the save is skipped when no change is newer than the last save.
      if (!intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges())
        saveCache(filename);
    }
    else if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.LOAD_CACHE"))
    { filename = intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FILENAME");
      // Same default as SAVE_CACHE. startLoader ignores an empty name or one that is already
      // loading.
      if (filename == null || filename.length() == 0)
      { if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }
      startLoader(filename);
    }
    else if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.SET_ITEM"))
    { // not handled
    }
    else if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.DOWNLOAD"))
    {
      // The boolean result is not used, so a refused download (no network, empty URI or no map)
      // sends no broadcast.
      download(
        intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI"),
        intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.OVERWRITE",false),
        intent.getBooleanExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY",false),
        intent.getParcelableExtra("com.melroria.ticketslkcmapps.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.melroria.ticketslkcmapps.AudioCache.action.DELETE"))
    {
      // Cache keys are source URIs, so the item is named by FROM_URI.
      deleteCache(intent.getStringExtra("com.melroria.ticketslkcmapps.extra.FROM_URI"));
    }
    // With START_NOT_STICKY, the system does not recreate the service after it is killed, so
    // intents here come only from explicit starts.
    return START_NOT_STICKY;
  }
}
