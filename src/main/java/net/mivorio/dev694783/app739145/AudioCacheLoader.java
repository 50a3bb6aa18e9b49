package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an AudioCacheMap from a file and registers it with AudioCacheService. It broadcasts
 * CANCELLED, LOADED, FILE_NOT_FOUND or ERROR, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile Cancellable activeTask;

    // Member variables used for sending broadcasts
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load that is still running when the service is destroyed, so its result is not
     * registered.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to execute.
     * It should not return until the task is complete - or the task has been
     * cancelled. When it has completed or been cancelled, the next queued intent
     * will be processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Intent broadcastIntent;
    	
    	// A CANCEL request was already handled by onStartCommand; its queued copy is not a load.
    	if ("net.mivorio.dev694783.app739145.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
    		return;
    	}
    	
    	String filename = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.FILENAME");
    	if (filename != null && filename.length() > 0) {
    		// Each request gets a fresh task, so a cancel aimed at an earlier load does not carry
    		// over to this one.
    		activeTask = new SimpleCancellable();
        	try {
	        	AudioCacheMap map = new AudioCacheMap();
	        	map.load(this, filename, activeTask);
	        	
    			// A cancelled load is never registered, even if map.load returned normally.
    			if (activeTask.isCancelled()) {
    				broadcastIntent = new Intent();
    				broadcastIntent.setAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.CANCELLED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				
    				if (intent != null) {
    					// The request's extras are copied so receivers can match the broadcast to
    					// their request.
    					broadcastIntent.putExtras(intent.getExtras());
    				}
    				
    				broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FILENAME", filename);
                	broadcastManager.sendBroadcast(broadcastIntent);
                	return;
    			}
    			else {
		        	// Registered before broadcasting, so LOADED receivers can already look up the
		        	// cache.
		        	AudioCacheService.registerCache(filename,  map);
		        	
		        	broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					
                	broadcastManager.sendBroadcast(broadcastIntent);
                	return;
    			}
        	} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it needs to be trapped first
				broadcastIntent = new Intent();
				broadcastIntent.setAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				
            	broadcastManager.sendBroadcast(broadcastIntent);
            	return;
			}
        	catch (IOException e1) {
    			// Falls through to the ERROR broadcast below.
    			e1.printStackTrace();
    		}
    	}
    	
    	// Reached only when the filename is missing or the file could not be read.
    	broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev694783.app739145.AudioCacheLoader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (intent != null) {
			// Copies nothing when the request has no extras.
			broadcastIntent.putExtras(intent);
		}
		
    	broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Handles the "CANCEL" action right away, outside the worker queue: it
     * cancels the running task and stops the service. super.onStartCommand still
     * queues the CANCEL intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled on the main thread as the intent arrives, so the running load is cancelled
            // without waiting behind the queue.
            if (action != null && action.equals("net.mivorio.dev694783.app739145.AudioCacheLoader.action.CANCEL")) {
            	if (activeTask !=  null) {
            		activeTask.cancel();
            	}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
