/*
 * Runs the game's server calls inside an Android Service. Each binder method builds a GameRequest
 * for a server path, wraps it in a ServerRequestJob and adds it to a queue that one worker thread,
 * started in onCreate, works through in order. Each success delegate calls the default handler
 * first, then parses the JSON reply, stores records through Model, and answers the caller's
 * IGameInterfaceResult with a Bundle. Static fields hold state shared across binds: the user
 * trainer, its preferences, load-once flags and the heartbeat task. AssetDownloader fetches
 * missing images one at a time from the list that loadContent serializes.
 */
package com.evvetor.monsterkingdom.network;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.HomeScreenActivity;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.Friendship;
import com.evvetor.monsterkingdom.models.Item;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.NewsItem;
import com.evvetor.monsterkingdom.models.OwnedItem;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.SceneEvent;
import com.evvetor.monsterkingdom.models.Task;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.models.TrainerAward;
import com.evvetor.monsterkingdom.models.TrainerComponent;
import com.evvetor.monsterkingdom.models.TrainerPreference;
import com.evvetor.monsterkingdom.models.TrainerTask;
import com.evvetor.monsterkingdom.models.TrainerZone;
import com.evvetor.monsterkingdom.models.WallEntry;
import com.evvetor.monsterkingdom.models.Zone;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.monsterkingdom.util.MonsterKingdomReceiver;
import com.evvetor.network.DefaultGameRequestDelegate;
import com.evvetor.network.GameRequest;
import com.evvetor.network.HTTPRequest;
import com.evvetor.network.JsonUtils;
import com.evvetor.network.RawHTTPRequestDelegate;
import com.evvetor.network.ServerFailure;
import com.evvetor.util.Job;
import com.evvetor.util.KillJob;
import com.evvetor.util.ServerRequestJob;
import com.evvetor.util.ZHashMap;
import com.evvetor.util.ZLog;
import com.evvetor.util.ZUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class GameService extends Service
{
    private static final String TAG = "GameService";
    /**
     * Id passed to NotificationManager.notify for the energy notice, so a new notice replaces an
     * earlier one instead of stacking beside it.
     */
    protected static final int kEnergyRechargedNotificationId = 1;
    
    /**
     * Queue entry whose only work is to ask its downloader for the next missing asset. Queuing one
     * of these after each response moves the next download out of the HTTP callback and onto
     * whatever consumes assetQueue.
     */
    public static class AssetFetchJob extends Job
    {
        AssetDownloader downloader;

        AssetFetchJob(AssetDownloader downloader)
        {
            this.downloader = downloader;
        }

        @Override
        public void process()
        {
            this.downloader.downloadNextResource();
        }
    }
    
    /**
     * Works out at construction which listed assets have no local drawable, then downloads them
     * strictly one after another. The head of missingAssets is the asset in flight, and success
     * and failure both remove that head before queuing the next fetch. Because of this, only one
     * request may be outstanding at a time.
     */
    public static class AssetDownloader implements RawHTTPRequestDelegate
    {
        public static final String TAG = "AssetDownloader";
        public static final String FILENAME = "assets.serialized";
        
        public AssetDownloaderDelegate delegate;
        public Context context;
        
        /**
         * Receives AssetFetchJob entries after each response and a KillJob from done(). FIFO order
         * puts the KillJob behind any fetch jobs already waiting.
         */
        protected LinkedBlockingQueue<Job> assetQueue = new LinkedBlockingQueue<Job>();
        
        /**
         * Built from this downloader and started on its own thread by the constructor, before the
         * asset list is read.
         */
        Runnable assetQueueProcessor = new GameServiceAssetDownloaderClosure(this);
        
        /**
         * Raw asset names still to fetch, in file order. Index 0 is always the one being
         * downloaded, because the response handlers read and remove index 0.
         */
        public List<String> missingAssets = new LinkedList<String>();
        
        /**
         * Reads the List<String> that loadContent serialized to assets.serialized. Each read
         * failure, including a missing file, is only printed, so the list stays null and nothing
         * is queued for download.
         */
        public AssetDownloader(Context context)
        {
            this.context = context;
            // Starts the queue thread before the file is read, so it is running even when the
            // asset list turns out to be null.
            new Thread(assetQueueProcessor).start();
            
            List<String> assetList = null;
            try
            {
                ObjectInputStream ois = new ObjectInputStream(context.openFileInput(FILENAME));
                assetList = (List<String>)ois.readObject();
                ois.close();
            }
            catch(StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            
            if(assetList != null)
            {
                for(String asset : assetList)
                {
                    String fileName = ZUtils.getNormalizedName(asset);
                    if(!ZUtils.drawableExists(context, fileName))
                    {
                        // An asset counts as missing only if neither its normalized name nor that
                        // name with every "_2x" removed exists as a drawable. For example, a
                        // normalized name "crest_2x" is satisfied by a drawable named "crest".
                        if(!ZUtils.drawableExists(context, fileName.replace("_2x", "")))
                        {
                            ZLog.e(this, "Missing asset: " + fileName);
                            missingAssets.add(asset);
                        }
                    }
                }   
            }
            else
            {
                ZLog.e(this, "File list was unexpectedly null!");
            }
        }
        
        /**
         * Tells the delegate downloading has begun, then requests the first asset. With an empty
         * list, downloadNextResource goes straight to done(), so assetsDownloading is followed
         * immediately by assetsDownloaded.
         */
        public void start()
        {
            if(this.delegate != null)
            {
                this.delegate.assetsDownloading();
            }
            
            downloadNextResource();
        }
        
        /**
         * Reports completion to the delegate before queuing the KillJob, so the delegate hears of
         * completion before the queue receives its stop entry.
         */
        protected void done()
        {
            if(this.delegate != null)
            {
                this.delegate.assetsDownloaded();
            }
            
            assetQueue.add(new KillJob());
        }
        
        /**
         * Saves the response bytes as a private app file named after the normalized name of the
         * head asset. A failed write is only printed: the asset is still removed and counted as
         * downloaded.
         */
        @Override
        public void success(byte[] data)
        {
            String resource = missingAssets.get(0);
            String fileName = ZUtils.getNormalizedName(resource);
            try
            {
                FileOutputStream fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(data);
                fos.close();                    
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            // Removal has to follow the write, because the file name above is taken from index 0.
            this.missingAssets.remove(0);
            
            if(this.delegate != null)
            {   
                this.delegate.assetDownloaded();
            }
            
            // Continues the chain through the queue; the next request starts only after this one
            // has been handled.
            assetQueue.add(new AssetFetchJob(this));
        }
        
        /**
         * A failed asset is logged and dropped without a retry, and the chain goes on. The
         * delegate's assetDownloaded is not called for it.
         */
        @Override
        public void failure(ServerFailure fail)
        {
            ZLog.e(this, String.format("Unable to download item asset: %s with error %s",
                    this.missingAssets.get(0), fail.showstopper));
            this.missingAssets.remove(0);
            assetQueue.add(new AssetFetchJob(this));
        }
        
        /**
         * Sends a GET for the head asset under the relative path "images/". For example, asset
         * "crest.png" is requested as "images/crest.png". An empty list ends the run through
         * done().
         */
        protected void downloadNextResource()
        {
            if(this.missingAssets.size() > 0)
            {
                String resource = this.missingAssets.get(0);
                
                ZLog.e(this, "Downloading asset: " + resource);
                if(delegate != null)
                {
                    delegate.assetDownloading(resource);
                }
                
                String url = String.format("images/%s", resource);
                HTTPRequest.get(this.context, url, this);
            }
            else
            {
                done();
            }
        }
    }
    
    /**
     * Progress hooks for AssetDownloader. assetsDownloading and assetsDownloaded come once per
     * start() run, and assetDownloading and assetDownloaded come for each asset. assetDownloaded
     * does not fire for failed assets.
     */
    public static interface AssetDownloaderDelegate
    {
        public void assetsDownloading();
        public void assetsDownloaded();
        public void assetDownloading(String resource);
        public void assetDownloaded();
    }
    

    
    private static final long kHeartBeatInterval = 60000; // Delay before a heartbeat is sent: 60 seconds
    /**
     * The signed-in trainer, shared by every binder call. updateActiveTeam, reset and
     * updateTrainerPreferences read its id, so they need it set first.
     */
    private static Trainer trainer = null;

    /**
     * Replaced wholesale by loadGame, setTrainerPreferences and reset. updateTrainerPreferences
     * clears and refills it in place.
     */
    private static List<TrainerPreference> trainerPreferences = new ArrayList<TrainerPreference>();

    /**
     * Set after a full owned_items fetch, so later loadOwnedItems calls answer at once without a
     * request.
     */
    private static boolean ownedItemsLoaded = false;
    /**
     * Keyed by zone id. It becomes true once that zone's trainer tasks have been fetched, and
     * loadTrainerTasks then skips the request for that zone.
     */
    private static ZHashMap<Integer, Boolean> trainerTasksLoaded = new ZHashMap<Integer, Boolean>(false);
    private static boolean trainerZonesLoaded = false;
    /**
     * Filled from the createTrainer response for screens that run after trainer creation.
     */
    public static List<HashMap<String, String>> startingFamilies = new ArrayList<HashMap<String, String>>(3);

    /**
     * Created in onCreate, so setUserTrainer needs the service to have been created first.
     */
    protected static Handler heartBeatHandler;
    protected static Runnable heartBeatTask;

    /**
     * Built when the class is first initialized, so it posts to the Looper of that thread. Pending
     * energy notices live only as long as this process.
     */
    protected static Handler notificationHandler = new Handler();
    protected static Runnable postEnergyRechargedNotification;
    
    /**
     * Schedules one heartbeat 60 seconds out, but only for a trainer with a positive id. The task
     * does not re-post itself, so each later call to this method starts the 60-second wait again.
     */
    public static void setUserTrainer(Trainer trainer)
    {
        GameService.trainer = trainer;

        if (GameService.trainer != null && GameService.trainer.id > 0)
        {
            // Clears every pending message on the handler first, so repeated calls leave at most
            // one heartbeat waiting.
            heartBeatHandler.removeCallbacksAndMessages(null);
            heartBeatHandler.postDelayed(heartBeatTask, kHeartBeatInterval);
        }
    }

    public static Trainer getUserTrainer()
    {
        return trainer;
    }

	public static List<TrainerPreference> getTrainerPreferences()
	{
		return trainerPreferences;
	}

	/**
	 * Returns null when no user trainer is set, and the caller then posts nothing. Tapping the
	 * notice opens HomeScreenActivity.
	 */
	protected static Notification generateEnergyRechargedNotification(Context context)
	{
	    Notification notification = null;
	    
		if(getUserTrainer() != null)
		{
			Intent intent = new MonsterKingdomIntent(context, HomeScreenActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

			notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker("Monster Kingdom").setWhen(System.currentTimeMillis())
				.setContentTitle("Your energy is recharged!").setContentText("Your energy has recharged and your monsters are ready to go!").setContentIntent(contentIntent).build();

			// Auto-cancel removes the notice from the status bar once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;                
		}
		
		return notification;
	}

	/**
	 * Removes every notification this app has posted and drops all pending handler posts,
	 * including a waiting energy notice. It does not cancel the engagement alarm set with
	 * AlarmManager.
	 */
	protected void cancelNotifications()
	{
	    // Makes sure the runnable exists so later scheduling has something to post. Removing
	    // callbacks does not itself need it.
	    initializeNotifications(this);
	    
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		notificationHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Creates the shared runnable only once. It keeps the context from the first call, and later
	 * calls with another context reuse that first one.
	 */
	protected static void initializeNotifications(final Context context)
	{
		if(postEnergyRechargedNotification == null)
		{
			// When it runs, it builds the notice against the trainer current at that moment, so it
			// posts nothing if the trainer has been cleared by then.
			postEnergyRechargedNotification = new Runnable() {
				@Override
				public void run() {
					NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    
				    Notification notification = generateEnergyRechargedNotification(context);
				    
				    if(notification != null)
				    {   
				        manager.notify(kEnergyRechargedNotificationId, notification);
				    }
				}
			};
		}

	}

	/**
	 * Resets and re-arms both reminders. An engagement broadcast is set 48 hours out: 1000 * 60 *
	 * 60 * 48 = 172,800,000 ms. The energy notice is posted after the trainer's time to full
	 * energy, when the preference allows it.
	 */
	protected void scheduleNotifications() 
	{      
        final long kTwoDays = 1000 * 60 * 60 * 48;
        
        initializeNotifications(this);
        // Cancelling first keeps a previously scheduled energy notice from firing alongside the
        // new one.
        cancelNotifications();

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
        long nextReminder = System.currentTimeMillis() + kTwoDays;     

        Intent notificationIntent = new Intent(this, MonsterKingdomReceiver.class);     
        notificationIntent.setAction("engagementNotification");
        // The PendingIntent uses the same receiver, action and request code 0 each time, so
        // setting it again replaces the earlier alarm. RTC does not wake a sleeping device; the
        // alarm is delivered when it next wakes.
        alarmManager.set(AlarmManager.RTC, nextReminder, PendingIntent.getBroadcast(this, 0, notificationIntent, 0));

        if(TrainerPreference.isEnergyRechargeNotificationEnabled(this))
        {
            // A zero or negative interval means energy is already full, so nothing is scheduled.
            if(getUserTrainer() != null && getUserTrainer().intervalToFullEnergy() > 0)
            {
                notificationHandler.postDelayed(postEnergyRechargedNotification, getUserTrainer().intervalToFullEnergy());
            }
        } 

        
	}
	
    /**
     * Every client receives the same binder, whose methods only enqueue work.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        ZLog.e(this, "GameService called onBind with intent " + intent);
        return binder;
    }
    
	/**
	 * Starts a new worker thread for this instance's queue. The heartbeat handler and task are
	 * created only if they don't exist yet, because they are static and can outlive one service
	 * instance.
	 */
	@Override
	public void onCreate()
	{
		ZLog.e(this, "GameService called onCreate, starting queueProcessor");
		super.onCreate();
		new Thread(queueProcessor).start();

		if(heartBeatHandler == null)
		{
			heartBeatHandler = new Handler();
		}

		if(heartBeatTask == null)
		{
			// Each run enqueues one GET to "trainers/heartbeat" on this instance's queue, with
			// server popups suppressed.
			heartBeatTask = new Runnable() {
				@Override
				public void run()
				{
					GameRequest heartbeatRequest = GameRequest.get(GameService.this, "trainers/heartbeat", null,
							new DefaultGameRequestDelegate() {
						@Override
						public void gameRequestSucceeded(GameRequest request, JsonNode data)
						{
							super.gameRequestSucceeded(request, data);
						}
					});
					heartbeatRequest.ignorePopups = true;
					GameService.this.queue.add(new ServerRequestJob(heartbeatRequest));
				}
			};
		}
	}

	/**
	 * Stops the worker by queuing a KillJob behind any work already waiting, then removes the
	 * pending heartbeat.
	 */
	@Override
	public void onDestroy()
	{
		ZLog.e(this, "GameService called onDestroy, killing queue");
		super.onDestroy();
		queue.add(new KillJob());
		if(heartBeatHandler != null) heartBeatHandler.removeCallbacks(heartBeatTask);
		heartBeatTask = null; // it sends through this service's queue; the next onCreate makes one for its own
	}

	@Override
	public void onLowMemory()
	{
		ZLog.e(this, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent)
	{
		ZLog.e(this, "onRebind with intent " + intent);
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		ZLog.e(this, "onStart with intent " + intent + " and startId " + startId);
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		ZLog.e(this, "onUnbind with intent " + intent);
		return super.onUnbind(intent);
	}

	/**
	 * Shared by every binder method and the heartbeat. Jobs run one at a time in the order they
	 * were added.
	 */
	protected LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();

	/**
	 * Blocks on take() until a job arrives. A job whose stopThread() is true ends the thread; any
	 * other job is processed on this thread. An interrupt ends the thread without logging.
	 */
	Runnable queueProcessor = new Runnable() {
		@Override
		public void run()
		{
			try
			{
				while(true)
				{
					Job job = queue.take();
					if(job.stopThread()) return;
					job.process();                      
				}                   
			}
			catch(InterruptedException e)
			{

			}               
		}
	};
    
	/**
	 * Remote interface implementation. Most methods only queue a request and return, and the
	 * result arrives later through the callback from the request's delegate. Calls that find data
	 * already loaded, or that have nothing to fetch, answer at once on the calling thread.
	 */
	private final IGameInterface.Stub binder = new IGameInterface.Stub() {
		// Fetches the user trainer record. It returns an optional "ad" map and refreshes the
		// stored preferences, and callback.success runs only if the preferences parse.
		@Override
		public void loadGame(final IGameInterfaceResult callback)
		{
			// Most requests use the current activity as their context; loadTrainerPreferences,
			// setTrainerPreferences, loadLiveBattle and reloadTrainer use the service itself.
			GameRequest request = GameRequest.get(BaseActivity.currentActivity,
			        "trainers/user_trainer", null,
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					Bundle result = new Bundle();

					// Insert the ad data into the bundle.
					if(data.has("ad"))
					{
						try
						{
							// If the ad data fails to parse, only the "ad" entry is left out; the
							// rest of the reply is still handled.
							HashMap adData = JsonUtils.getMapper().readValue(data.get("ad"), HashMap.class);
							result.putSerializable("ad", adData);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}

					// Save preferences
					try
					{
						JsonNode jpreferences = data.get("preferences");
						// Parses the "preferences" array into maps and saves them all through
						// Model.saveArray, which replaces the shared preference list.
						ArrayList<HashMap> hmpreferences = JsonUtils.getMapper().readValue(jpreferences, new TypeReference<ArrayList<HashMap>>(){});
						GameService.trainerPreferences = Model.saveArray(TrainerPreference.class, hmpreferences);

						callback.success(result);

					} catch(RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}    
				}
			});

			queue.add(new ServerRequestJob(request));
		}
		

        // Saves the profile as a Trainer, then copies the top-level can_feed and blocked flags
        // onto the saved object. Returns friendship_id when a friendship is present.
        @Override
        public void loadProfile(final int trainerId, final IGameInterfaceResult cb)
        {
            queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity,
                    "trainers/" + trainerId, null,
                    new DefaultGameRequestDelegate() {
                @Override
                public void gameRequestSucceeded(GameRequest request, JsonNode data)
                {
                    super.gameRequestSucceeded(request, data);
                    
                    try
                    {
                        Bundle result = new Bundle();
                        
                        HashMap trainerData = JsonUtils.getMapper().readValue(data.get("profile"), HashMap.class);
                        Trainer trainer = Model.save(Trainer.class, trainerData);

                        trainer.can_feed = data.get("can_feed").getBooleanValue();
                        trainer.blocked = data.get("blocked").getBooleanValue();

                        HashMap friendshipData = JsonUtils.getMapper().readValue(data.get("friendship"), HashMap.class);
                        // A JSON null friendship reads as a null map, so the bundle then has no
                        // friendship_id key.
                        if(friendshipData != null)
                        {
                            Friendship friendship = Model.save(Friendship.class, friendshipData);
                            result.putInt("friendship_id", friendship.id);
                        }

                        cb.success(result);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JsonParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JsonMappingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            })));
        }

		// Posts the given params to "trainers". On success it stores the server's starting
		// families for later screens and calls back with no data.
		@Override
		public void createTrainer(Bundle params, final IGameInterfaceResult callback) throws RemoteException 
		{
			GameRequest request = GameRequest.post(BaseActivity.currentActivity, "trainers", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						GameService.startingFamilies = JsonUtils.getMapper().readValue(data.get("starting_families"), new TypeReference<List<HashMap>>(){});

						callback.success(null);
					}
					catch(RemoteException e)
					{
						e.printStackTrace();
					}
					catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}                
			});

			queue.add(new ServerRequestJob(request));

		}

		// Compares each server content signature with the one saved locally and returns the names
		// that differ as "contentToFetch". An optional "promo" map is returned alongside.
		@Override
		public void loadContentToFetch(final IGameInterfaceResult callback) throws RemoteException
		{
			GameRequest request = GameRequest.get(BaseActivity.currentActivity, "content", null, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					Bundle result = new Bundle();

					// Insert the promo data into the bundle.
					if(data.has("promo"))
					{
						try
						{
							HashMap promoData = JsonUtils.getMapper().readValue(data.get("promo"), HashMap.class);
							result.putSerializable("promo", promoData);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}

					ArrayList<String> contentToFetch = new ArrayList<String>();
					SharedPreferences preferences = request.context.getSharedPreferences("MonsterKingdomPreferences", Context.MODE_PRIVATE);
					JsonNode sigs = data.get("signatures");
					if(sigs != null)
					{
						// Each array entry is an object whose first field names the content. For
						// example, {"items":"s2"} is compared with the stored "items_signature",
						// and "items" is fetched if that is missing or differs.
						for(JsonNode signatureNode : data.get("signatures"))
						{
							String contentName = signatureNode.getFieldNames().next();
							String signature = preferences.getString(contentName + "_signature", null);
							if(signature == null || !signature.equals(signatureNode.get(contentName).getTextValue()))
							{
								contentToFetch.add(contentName);
							}                        
						}
					}

					result.putStringArrayList("contentToFetch", contentToFetch);

					try {
						callback.success(result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}                
			});

			queue.add(new ServerRequestJob(request));
		}

		// Fetches one content block from "<name>/content". The "assets" block (matched
		// case-insensitively) is serialized to the file AssetDownloader reads, and every other
		// block goes to DLGame.saveContent.
		@Override
		public void loadContent(final String contentName, final IGameInterfaceResult callback) throws RemoteException 
		{
			GameRequest request = GameRequest.get(BaseActivity.currentActivity, contentName + "/content", null, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						HashMap<String, Object> contentData = JsonUtils.getMapper().readValue(data, HashMap.class);
						String name = (String)contentData.get("name");
						String signature = (String)contentData.get("signature");

						if(name.equalsIgnoreCase("assets"))
						{
							List<String> content = JsonUtils.getMapper().readValue(data.get("content"),
							        new TypeReference<List<String>>() {});
							FileOutputStream fileOutputStream = GameService.this.openFileOutput("assets.serialized", Context.MODE_PRIVATE);
							ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
							objectOutputStream.writeObject(content);
							objectOutputStream.close();

							SharedPreferences preferences = GameService.this.getSharedPreferences(
							        "MonsterKingdomPreferences", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							// For assets, the signature is saved only after the file write
							// succeeds. A failed write leaves the old signature, so
							// loadContentToFetch reports the block again next time.
							editor.putString(name + "_signature", signature);
							editor.commit();
						}
						else
						{
							DLGame.saveContent(GameService.this, contentData);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// In a separate try, so the caller is answered even when parsing or saving
					// above failed.
					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}                
			});

			queue.add(new ServerRequestJob(request));
		}

		// Sends the icon id as a string form field and calls back with no data.
		@Override
		public void setTrainerIcon(int iconId, final IGameInterfaceResult callback) throws RemoteException 
		{
			Bundle params = new Bundle();
			params.putString("icon_id", String.valueOf(iconId));

			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "trainers/set_icon", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			})));
		}

		// Saves every entry of "trainer_components" through Model.save. The callback gets no data,
		// and any failure stops the saving partway and skips the callback.
		@Override
		public void loadComponents(final IGameInterfaceResult callback) throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_components", null, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{

					super.gameRequestSucceeded(request, data);

					try {
					    List<TrainerComponent> components = new ArrayList<TrainerComponent>();
					    for(JsonNode componentDict : data.get("trainer_components"))
					    {
					        HashMap trainerComonentData = JsonUtils.getMapper().readValue(componentDict, HashMap.class);
					        components.add(Model.save(TrainerComponent.class, trainerComonentData));
					                    		        
					    }
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			})));

		}

		// Returns the ids under "available_icons" as an Integer list; nothing is stored.
		@Override
		public void getTrainerIcons(final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_icons", null, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try {
						Bundle bundle = new Bundle();
						ArrayList<Integer> availableIcons = new ArrayList<Integer>();
						for(JsonNode n : data.get("available_icons"))
						{
							availableIcons.add(n.asInt());
						}
						bundle.putIntegerArrayList("available_icons", availableIcons);
						callback.success(bundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					} 
				}

			})));

		}

		// Maps each entry of "content" straight to an Item without storing it. An item that fails
		// to parse is skipped, so the list may be shorter than the reply.
		@Override
		public void getRewards(final IGameInterfaceResult cb) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "rewards/content", null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					ArrayList<Item> rewards = new ArrayList<Item>();

					for(JsonNode itemNode : data.get("content")) {
						try {
							Item item = JsonUtils.getMapper().readValue(itemNode, Item.class);
							rewards.add(item);
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					Bundle bundle = new Bundle();
					bundle.putSerializable("rewards", rewards);
					try {
						cb.success(bundle);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Redeems a reward with no extra actions.
		@Override
		public void redeemReward(int rewardID, boolean isTutorial, IGameInterfaceResult cb) throws RemoteException {
			redeemRewardHelper(rewardID, isTutorial, null, cb);
		}

		// Uses reward redemption to rename the trainer. The new name travels as "username" in the
		// nested actions bundle, and tutorial is always false here.
		@Override
		public void changeUsername(int rewardID, String name, IGameInterfaceResult cb) throws RemoteException {

			Bundle actions = new Bundle();
			actions.putString("username", name);
			redeemRewardHelper(rewardID, false, actions, cb);
		}

		// Builds the shared "rewards" POST: the id as a string, the tutorial flag, and actions
		// only when given. A null callback is allowed.
		public void redeemRewardHelper(int rewardID, boolean isTutorial, Bundle actions, final IGameInterfaceResult cb) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("id", String.valueOf(rewardID));
			params.putBoolean("tutorial", isTutorial);
			if(actions != null) {
				params.putBundle("actions", actions);
			}

			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "rewards", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					if(cb != null) {
						try {
							cb.success(null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}                
			})));            
		}

		// Buys the component for an item. The reply's component updates an existing local record
		// with the same component_id in place, or is saved as a new one. The callback receives
		// component_id, not the record id.
		@Override
		public void buyComponentForItem(int itemId, final IGameInterfaceResult callback) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("item_id", String.valueOf(itemId));
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "trainer_components",
			        params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						HashMap response = JsonUtils.getMapper().readValue(data.get("trainer_component"), HashMap.class);
						int id;
						TrainerComponent existing = TrainerComponent.findByComponent((Integer)response.get("component_id"));
						if(existing != null)
						{
							existing.init(response);
							id = existing.component_id;
						}
						else
						{
							TrainerComponent component = Model.save(TrainerComponent.class, response);		            
							id = component.component_id;
						}

						Bundle bresponse = new Bundle();
						bresponse.putInt("component_id", id);
						callback.success(bresponse);
					}
					catch (JsonParseException e)
					{
						e.printStackTrace();
					}
					catch (JsonMappingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
				}
			})));
		}

		// Buys an item and returns the new owned_item_id. If parsing fails, the callback still
		// runs but receives null, so callers must accept a null bundle.
		@Override
		public void buyItem(int itemID, final IGameInterfaceResult cb) throws RemoteException {
			Bundle b = new Bundle();
			b.putString("item_id", String.valueOf(itemID));
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "owned_items",
			        b, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					Bundle result = null;

					try
					{
						HashMap ownedItemDict = JsonUtils.getMapper().readValue(data.get("owned_item"), HashMap.class);
						OwnedItem ownedItem = Model.save(OwnedItem.class, ownedItemDict);

						result = new Bundle();
						result.putInt("owned_item_id", ownedItem.id);                           

					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(cb != null)
					{
						try
						{
							cb.success(result);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}                
				}

				@Override
				public void gameRequestFailed(GameRequest request, ServerFailure error) {
					super.gameRequestFailed(request, error);
				}                
			})));
		}

		// Deletes an owned item on the server, then drops it from the local OwnedItem cache under
		// the same id. The callback may be null.
		@Override
		public void sellItem(final int itemID, final IGameInterfaceResult cb) throws RemoteException 
		{
			ZLog.e(this, "trying to sell item.");
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity, "owned_items/" + itemID,
			        null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					ZLog.e(this, "should remove item");
					Model.getCache(OwnedItem.class).remove(Integer.valueOf(itemID));

					if(cb != null)
					{
						try {
							cb.success(null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}     
				}
			})));
		}

		// PUTs the team params to the user trainer's record. The trainer id is read when the call
		// is made, so a user trainer must already be set.
		@Override
		public void updateActiveTeam(Bundle params, final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity,
			        "trainers/" + GameService.getUserTrainer().id, params,
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			})));
		}

		// Shared by doTask and reportBattle. It saves the reply's trainer_task, with "completed"
		// forced to false when the server leaves it out, and the trainer_zone when one is present.
		// Both callers run it before reading task state.
		protected void updateTrainerTask(JsonNode data)
		{
			JsonNode trainerTaskDict = data.get("trainer_task");

			if(trainerTaskDict != null)
			{
				try
				{
					HashMap trainerTaskData = JsonUtils.getMapper().readValue(trainerTaskDict, HashMap.class);
					if(trainerTaskData.get("completed") == null)
					{
						trainerTaskData.put("completed", false);
					}

					Task task = Model.find(GameService.this, Task.class, (Integer)trainerTaskData.get("task_id"));
					TrainerTask trainerTask = Model.save(TrainerTask.class, trainerTaskData);

					if(data.has("trainer_zone"))
					{
						HashMap trainerZoneDict = JsonUtils.getMapper().readValue(data.get("trainer_zone"), HashMap.class);
						TrainerZone trainerZone = Model.save(TrainerZone.class, trainerZoneDict);
					}

				} catch (JsonParseException e1) {
					e1.printStackTrace();
				} catch (JsonMappingException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Submits a task attempt. The reply's task record decides the result: a completed task
		// returns battle results with won=true and its trainer_task_id, and otherwise only task_id
		// and any scene_id are returned. The whole parsed reply is added as "data".
		@Override
		public void doTask(Bundle params, final IGameInterfaceResult callback) throws RemoteException 
		{
			GameRequest gameRequest = GameRequest.post(BaseActivity.currentActivity, "trainer_tasks", params,
			        new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try {
						// Must run before TrainerTask.getByTaskId below, so the lookup sees the
						// completion state from this reply.
						updateTrainerTask(data);

						HashMap parsedData = JsonUtils.getMapper().readValue(data, HashMap.class);

						// The task id is read from the nested trainer_task map of the full reply
						// parsed as a HashMap.
						int taskId = (Integer)((HashMap)parsedData.get("trainer_task")).get("task_id");
						Task task = Model.find(GameService.this, Task.class, taskId);
						Zone zone = Model.find(GameService.this, Zone.class,  task.zone_id);
						TrainerTask trainerTask = TrainerTask.getByTaskId(task.id);

						Bundle results = null;

						if(trainerTask != null && trainerTask.completed) 
						{
							results = bundleForBattleResults(data);
							// Set after bundleForBattleResults, so it overrides any "won" value
							// from the reply.
							results.putBoolean("won", true);
							results.putInt("trainer_task_id", trainerTask.id);
						}
						else
						{
							results = new Bundle();
						}

						results.putInt("task_id", taskId);

						if(data.has("scene_id"))
						{
							int sceneId = data.get("scene_id").getIntValue();
							results.putInt("scene_id", sceneId);
						}

						if (parsedData.containsKey("kiip_data"))
						{
							results.putString("kiipData", (String)parsedData.get("kiip_data"));
						}
						results.putSerializable("data", parsedData);

						ArrayList<SceneEvent> sceneEvents = Model.allContent(BaseActivity.currentActivity, SceneEvent.class);
						for(SceneEvent event : sceneEvents)
						{
						}

						callback.success(results);

					}
					catch (JsonParseException e1)
					{
						e1.printStackTrace();
					}
					catch (JsonMappingException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}                    
					catch (RemoteException e) {
						e.printStackTrace();
					}

				}                
			});

			// Popups for this request are suppressed, as for reportBattle and the heartbeat.
			gameRequest.ignorePopups = true;

			queue.add(new ServerRequestJob(gameRequest));
		}

		// Loads trainer tasks for the zone_id in params, at most once per zone for the life of the
		// process. An entry that fails to parse is skipped, and the zone is still marked loaded.
		@Override
		public void loadTrainerTasks(final Bundle params,
				final IGameInterfaceResult callback) throws RemoteException
		{
			final int zoneId = params.getInt("zone_id");

			if(trainerTasksLoaded.get(zoneId))
			{
				callback.success(null);
			}
			else
			{
				queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_tasks", params, 
						new DefaultGameRequestDelegate() {

					@Override
					public void gameRequestSucceeded(GameRequest request, JsonNode data) 
					{
						super.gameRequestSucceeded(request, data);
						JsonNode trainerTaskDicts = data.get("trainer_tasks");
						for(JsonNode trainerTaskDict : trainerTaskDicts)
						{
							try {
								HashMap trainerTaskData = JsonUtils.getMapper().readValue(trainerTaskDict, HashMap.class);
								TrainerTask trainerTask = Model.save(TrainerTask.class, trainerTaskData);
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							trainerTasksLoaded.put(zoneId, true);
							callback.success(null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}                
				})));
			}
		}

		@Override
		public void buyProductIdentifier(Bundle params, final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "transactions", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						callback.success(null);
					}
					catch (RemoteException e) 
					{
						e.printStackTrace();                            
					}
				}                
			})));
		}

		// Saves each element of the given trainer node's "active_team" array as a Pet. The node
		// must have that array.
		private void saveTrainersPets(JsonNode n) throws JsonParseException, JsonMappingException, IOException{
		    JsonNode pets = n.get("active_team");
		    for(int i = 0; i < pets.size(); i++){
                HashMap petData = JsonUtils.getMapper().readValue(pets.get(i), HashMap.class);
                Model.save(Pet.class, petData);
		    }
		}

		// Same flow as loadLeaderboard; only the server path differs.
		@Override
		public void loadTopTrainers(IGameInterfaceResult callback)
				throws RemoteException {
		    loadTopTrainersHelper("leaderboards/top", callback);
		}

        @Override
        public void loadLeaderboard(IGameInterfaceResult callback)
                throws RemoteException {
            loadTopTrainersHelper("leaderboards", callback);
        }
        
        // Saves each trainer in "trainers" and returns their ids in reply order. A non-array value
        // gives an empty id list. A parse failure is swallowed and the callback never runs.
        public void loadTopTrainersHelper(String address, final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, address, null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						try {
							ArrayList<Integer> trainerIds = new ArrayList<Integer>();
							JsonNode node = data.get("trainers");
							if (node.isArray()) {
								for (final JsonNode n : node) {
									HashMap trainerData = JsonUtils.getMapper().readValue(n, HashMap.class);
									Trainer trainer = Model.save(Trainer.class, trainerData);
									trainerIds.add(trainer.id);
								}
							}

							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("trainer_ids", trainerIds);
							callback.success(bundle);
						} catch (IOException e){
						    // Don't worry about this
						}

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}
        
		// Fetches practice opponents from "battles". "trainers" may be an array or a single
		// object, and both are handled. Each trainer's active team is saved before the trainer
		// itself, and their ids are returned in order.
		@Override
		public void loadPracticeCandidates(final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "battles", null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);

					try 
					{
		                JsonNode node = data.get("trainers");
					    Bundle result = new Bundle();
		                ArrayList<Trainer> trainers = new ArrayList<Trainer>();
		                
					    if(node.isArray())
					    {
		                    for(JsonNode n : node)
					        {
		                        saveTrainersPets(n);
		                        HashMap trainerData;
		                        trainerData = JsonUtils.getMapper().readValue(n, HashMap.class);
		                        Trainer t = Model.save(Trainer.class, trainerData);
		                        trainers.add(t);
					        }
					    }
					    else{
					        saveTrainersPets(node);
	                        HashMap trainerData;
	                        trainerData = JsonUtils.getMapper().readValue(node, HashMap.class);
	                        Trainer t = Model.save(Trainer.class, trainerData);
	                        trainers.add(t);
					    }
					    
					    ArrayList<Integer> ids = new ArrayList<Integer>();
					    for(Trainer t : trainers){
					        ids.add(t.id);
					    }
			            result.putIntegerArrayList("trainer_ids", ids);
					    
					    callback.success(result);
					    
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}                
			})));
		}

		@Override
		public void sendFeedback(String feedback, final IGameInterfaceResult callback) throws RemoteException 
		{
			Bundle params = new Bundle();
			params.putString("entry", feedback);

			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "feedbacks", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);

					try {
						callback.success(null);
					} catch (RemoteException e) {

						e.printStackTrace();
					}
				}                
			})));
		}

		// Starts a battle with a POST to "battles". It saves the enemy pets and returns their ids
		// together with battle_id and the long seed from the reply.
		@Override
		public void loadBattle(Bundle params, final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "battles", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						ArrayList<HashMap> enemyPets = JsonUtils.getMapper().readValue(data.get("enemy_pets"), new TypeReference<ArrayList<HashMap>>() { });
						ArrayList<Integer> enemyPetIds = new ArrayList<Integer>();
						for(HashMap petData : enemyPets) {
							Pet enemyPet = Model.save(Pet.class, petData);
							enemyPetIds.add(enemyPet.id);
						}

						Bundle result = new Bundle();
						result.putIntegerArrayList("enemy_pet_ids", enemyPetIds);
						result.putInt("battle_id", data.get("battle_id").getIntValue());
						result.putLong("seed", data.get("seed").getLongValue());
						callback.success(result);

					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}                
			})));
		}   

		// Turns a pet id → xp map into a Bundle keyed by the id as a string. For example, {"12":
		// 40} becomes key "12" with value 40. On a parse error it returns whatever was added
		// before the failure.
		protected Bundle bundleForXpGain(JsonNode xpJson)
		{
			Bundle bundle = new Bundle();
			try
			{
				HashMap<Integer, Integer> xpData = JsonUtils.getMapper().readValue(xpJson,
				        new TypeReference<HashMap<Integer, Integer>>(){});
				for(Integer petId : xpData.keySet()) 
				{
					bundle.putInt(String.valueOf(petId), xpData.get(petId));
				}                
			} 
			catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bundle;

		}

		// Fills defaults when fields are missing: money 0, rating_change 0.0, hide_wall_post
		// false. "won" is copied only when present, so readers using getBoolean see false when it
		// is absent. xp_gain is always added as a nested Bundle.
		protected Bundle bundleForBattleResults(JsonNode data)
		{
			Bundle result = new Bundle();

			int money = 0;
			if(data.has("money"))
			{
				money = data.get("money").getIntValue();
			}
			result.putInt("money", money);

			double ratingChange = 0;
			if(data.has("rating_change"))
			{
				ratingChange = data.get("rating_change").getDoubleValue();    
			}
			result.putDouble("rating_change", ratingChange);

			boolean hideWallPost = false;
			if(data.has("hide_wall_post")) hideWallPost = data.get("hide_wall_post").getBooleanValue();
			result.putBoolean("hide_wall_post", hideWallPost);

			if(data.has("won")) result.putBoolean("won", data.get("won").getBooleanValue());
			result.putBundle("xp_gain", bundleForXpGain(data.get("xp_gain")));

			// If this battle yields a scene, save the id:
			JsonNode sceneNode = data.get("scene_id");
			if(sceneNode != null)
			{
				result.putInt("scene_id", sceneNode.getIntValue());
			}

			// If this battle completes a zone, save the zone data:
			if(data.has("zone_complete"))
			{
				try {
					HashMap zoneCompleteData = JsonUtils.getMapper().readValue(data.get("zone_complete"), HashMap.class);
					result.putSerializable("zone_complete", zoneCompleteData);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	    

			return result;


		}

		// Reports a finished battle with a PUT to "battles/<battle_id>", taking the id from params
		// (0 if absent). It updates task state, then returns the battle results plus the full
		// parsed reply as "data".
		@Override
		public void reportBattle(Bundle params, final IGameInterfaceResult callback) throws RemoteException {
			String url = String.format("battles/%d", params.getInt("battle_id"));

			GameRequest request = GameRequest.put(BaseActivity.currentActivity, url, params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try
					{
						updateTrainerTask(data);

						Bundle result = bundleForBattleResults(data);

						HashMap parsedData = JsonUtils.getMapper().readValue(data, HashMap.class);
						result.putSerializable("data", parsedData);
						if (parsedData.containsKey("kiip_data")) {
							result.putString("kiipData", (String)parsedData.get("kiip_data"));
						}

						callback.success(result);

					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}    
				}                
			});

			request.ignorePopups = true;
			queue.add(new ServerRequestJob(request));
		}

		// Builds a TrainerAward from three parts of the reply and stores it with Model.save under
		// the trainer id.
		@Override
		public void loadTrainerAwards(final int trainerId, final IGameInterfaceResult callback) 
		throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_awards/" + trainerId, null, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) 
				{
					super.gameRequestSucceeded(request, data);
					try
					{
						TrainerAward m = new TrainerAward();
						m.idToPercentage = new HashMap<>();
						m.idToCollectedMastered = new HashMap<>();

						{
							JsonNode progress = data.get("award_progress");
							JsonNode collected = data.get("collected_pets");
							JsonNode arena = data.get("arena_awards");
							{
							    // Each award_progress field maps an id to its first two integers.
							    // For example, "5": [3, 10] puts 5 → [3, 10] into idToPercentage.
							    Iterator<Map.Entry<String, JsonNode>> i = progress.getFields();
		                        while(i.hasNext()){
		                            Map.Entry<String, JsonNode> e = i.next();
		                            ArrayList<Integer> ints = new ArrayList<Integer>();
		                            ints.add(e.getValue().get(0).getIntValue());
		                            ints.add(e.getValue().get(1).getIntValue());
		                            m.idToPercentage.put(Integer.valueOf(e.getKey()), ints);
		                        }
		                        // Each collected_pets field maps an id to its first two booleans.
		                        // For example, "7": [true, false] puts 7 → [true, false] into
		                        // idToCollectedMastered.
		                        i = collected.getFields();
		                        while(i.hasNext()){
		                            Map.Entry<String, JsonNode> e = i.next();
		                            ArrayList<Boolean> bools = new ArrayList<Boolean>();
		                            bools.add(e.getValue().get(0).getBooleanValue());
		                            bools.add(e.getValue().get(1).getBooleanValue());
		                            m.idToCollectedMastered.put(Integer.valueOf(e.getKey()), bools);
		                        }
		                        
		                        m.arenaAwards = JsonUtils.getMapper().readValue(arena, 
		                                new TypeReference<ArrayList<HashMap<String, Object>>>() {});
		                        
							}
							Model.save(trainerId, m);
						}

						callback.success(null);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}                    
					catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}                
			})));                

		}

		// Records a flee as a PUT to "battles/<id>" whose results array holds a single false, and
		// returns the server's battle results.
		@Override
		public void reportFleeBattle(int battleId, final IGameInterfaceResult callback) throws RemoteException {
			String url = String.format("battles/%d", battleId);
			Bundle params = new Bundle();
			boolean[] results = {false};
			params.putBooleanArray("results", results);
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity, url, params, new DefaultGameRequestDelegate() { 
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data){
					super.gameRequestSucceeded(request, data);
					try
					{
						Bundle result = bundleForBattleResults(data);
						callback.success(result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}                       
			})));
		}

		// Unlocks a pet slot, saves the updated pet from the reply and calls back with no data.
		@Override
		public void unlockSlotForPet(int petId, final IGameInterfaceResult callback) throws RemoteException {
			String url = String.format("pets/unlock_slot/%d", petId);
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity, url, null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data){
					super.gameRequestSucceeded(request, data);
					try
					{
						HashMap petData = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Model.save(Pet.class, petData);
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Fetches owned items once per process. The flag is set only after every item is saved, so
		// a parse failure leaves it unset and the next call fetches again.
		@Override
		public void loadOwnedItems(final IGameInterfaceResult callback) throws RemoteException {
			if (ownedItemsLoaded) {
				callback.success(null);
			} else {
				queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "owned_items", null, new DefaultGameRequestDelegate() {
					@Override
					public void gameRequestSucceeded(GameRequest request, JsonNode data){
						super.gameRequestSucceeded(request, data);
						try {
							// Save owned items
							List<HashMap> ownedItemDicts = JsonUtils.getMapper().readValue(data.get("owned_items"), new TypeReference<ArrayList<HashMap>>() {});
							for (HashMap ownedItemDict : ownedItemDicts) {
								Model.save(OwnedItem.class, ownedItemDict);
							}
							ownedItemsLoaded = true;
							callback.success(null);
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				})));
			}        
		}

		// Equips an item. It saves the equipped item, the item it replaced when the reply has one,
		// and the updated pet, then returns the equipped item's id.
		@Override
		public void equipItem(int ownedItemId, Bundle params, final IGameInterfaceResult callback)
				throws RemoteException {
			String url = String.format("owned_items/%d", ownedItemId);
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity, url, params, new DefaultGameRequestDelegate() {
				@Override 
				public void gameRequestSucceeded(GameRequest request, JsonNode data){
					super.gameRequestSucceeded(request, data);
					try
					{
						HashMap ownedItemDict = JsonUtils.getMapper().readValue(data.get("owned_item"), HashMap.class);
						Model.save(OwnedItem.class, ownedItemDict);
						HashMap previousOwnedItemDict = JsonUtils.getMapper().readValue(data.get("previous_owned_item"), HashMap.class);
						if (previousOwnedItemDict != null) Model.save(OwnedItem.class, previousOwnedItemDict);
						HashMap petDict = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Model.save(Pet.class, petDict);
						Bundle results = new Bundle();
						results.putInt("owned_item_id", (Integer)ownedItemDict.get("id"));
						callback.success(results);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
			})));
		}


		// Turns the stats reply into a list of section Bundles. Each section is an object whose
		// first field gives the title, and the field's value is a list of [label, value] pairs.
		@Override
		public void loadStats(int trainerId, final IGameInterfaceResult callback) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("trainer_id", String.valueOf(trainerId));

			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_stats/1", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					Bundle b = new Bundle();
					ArrayList<Bundle> bs = new ArrayList<Bundle>();

					JsonNode node = data.get("stats");

					for (int i = 0; i < node.size(); i++) {
						JsonNode section = node.get(i);
						Bundle bsection = new Bundle();
						java.util.Map.Entry<String, JsonNode> e = section.getFields().next();
						bsection.putString("title", e.getKey());

						ArrayList<String> contents = new ArrayList<String>();

						JsonNode jcontents = e.getValue();

						for (int j = 0; j < jcontents.size(); j++) {
							JsonNode keyAndVal = jcontents.get(j);
							// Joins each pair as "label: value". For example, ["Wins", 7] becomes
							// "Wins: 7"; getValueAsText also turns numbers into text.
							contents.add(keyAndVal.get(0).getTextValue() + ": " + keyAndVal.get(1).getValueAsText());
						}
						bsection.putStringArrayList("contents", contents);                        
						bs.add(bsection);                    
					}

					b.putParcelableArrayList("stats", bs);
					try {
						callback.success(b);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Looks up a trainer by username, saves the profile and returns its trainer_id.
		@Override
		public void findTrainerByName(String name, final IGameInterfaceResult callback) {
			Bundle params = new Bundle();
			params.putString("username", name);
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainers/find", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					JsonNode node = data.get("profile");

					try {
						Trainer t = Model.save(Trainer.class, JsonUtils.getMapper().readValue(node, HashMap.class));
						Bundle b = new Bundle();
						b.putInt("trainer_id", t.id);
						callback.success(b);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Saves each friendship and its nested trainer, and puts the saved trainer on the
		// friendship's trainer field. A null callback is allowed.
		@Override
		public void loadFriendships(int trainerId, final IGameInterfaceResult callback)
				throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "friendships", null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					JsonNode node = data.get("friendships");

					ArrayList<Integer> dudes = new ArrayList<Integer>();

					for(int i = 0; i < node.size(); i ++) {
						JsonNode friendship = node.get(i);
						try {
							
							Friendship ship = Model.save(Friendship.class, JsonUtils.getMapper().readValue(friendship, HashMap.class));
							// The id is recorded before the nested trainer is parsed, so a bad
							// trainer entry still leaves the friendship id in the list.
							dudes.add(ship.id);
							ship.trainer = Model.save(Trainer.class, JsonUtils.getMapper().readValue(friendship.get("trainer"), HashMap.class));                      
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					if (callback != null) {
						Bundle b = new Bundle();
						b.putIntegerArrayList("friendships", dudes);
						try {
							callback.success(b);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			})));
		}
		
		// Shared by the wall loaders and postWallEntry. It saves both recipient trainers when
		// present and each wall entry, and returns the entry ids in reply order under "entries".
		protected Bundle parseWallData(HashMap data)
		{
		    Bundle bundle = new Bundle();
            HashMap recipientOne = (HashMap)data.get("recipient_one");
            if(recipientOne != null) 
            {
                Model.save(Trainer.class, recipientOne);
            }
            HashMap recipientTwo = (HashMap)data.get("recipient_two");
            if(recipientTwo != null) 
            {
                Model.save(Trainer.class, recipientTwo);
            }
            List<HashMap> wallEntries = (List<HashMap>)data.get("wall_entries");
            if(wallEntries != null)
            {
                ArrayList<Integer> wallEntryIds = new ArrayList<Integer>();
                for(HashMap wallEntry : wallEntries)
                {
                    wallEntryIds.add((Integer)wallEntry.get("id"));
                    Model.save(WallEntry.class, wallEntry);
                }
                
                bundle.putIntegerArrayList("entries", wallEntryIds);
                return bundle;
            }
            
            // No "wall_entries" key means null. The callers turn that into a RuntimeException,
            // which none of their catch clauses handle, so their callback is not reached.
            return null;
		}

		// Loads the wall of one recipient and returns its entry ids through parseWallData.
		@Override
		public void loadWallEntries(int recipientId,
				final IGameInterfaceResult callback) throws RemoteException {
			
			String url = String.format("wall_entries/%d", recipientId);
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, url, null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);

					try
                    {                        
					    HashMap wallData = JsonUtils.getMapper().readValue(data, HashMap.class);
                        
                        Bundle result = parseWallData(wallData);
                        if(result == null) throw new RuntimeException("Something went wrong!");
                        
                        callback.success(result);
                    }
                    catch (RemoteException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonParseException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonMappingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
				}
			})));
		}

		@Override
		public void followTrainer(int target_trainer_id,
                                  final IGameInterfaceResult callback) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("target_trainer_id", String.valueOf(target_trainer_id));
			ZLog.e(this, "followTrainer...");
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "friendships", params, 
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);

					if(callback != null)
					{
						try
						{
	                    	HashMap friendshipData = JsonUtils.getMapper().readValue(data.get("friendship"), HashMap.class);
	                    	Friendship friendship = Model.save(Friendship.class, friendshipData);
	                    	Bundle result = new Bundle();
	                    	result.putInt("friendship_id", friendship.id);
	                    	
							callback.success(result);
						}
		                catch (RemoteException e) 
		                {
		                    e.printStackTrace();
		                }
		                catch (JsonParseException e) 
		                {
		                    e.printStackTrace();
		                }
		                catch (JsonMappingException e)
		                {
		                    e.printStackTrace();
		                }
		                catch (IOException e)
		                {
		                    e.printStackTrace();
		                }
					}
				}
			})));
		}

		@Override
		public void deleteFriendship(int friendship_id,
				final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity, "friendships/" + friendship_id, null, 
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}		

		// Loads the entries exchanged between two trainers, passing both ids as string query
		// fields.
		@Override		
        public void loadWallToWallEntries(final int recipientId, final int trainerId,
                final IGameInterfaceResult callback) throws RemoteException
        {		    
            Bundle params = new Bundle();
            params.putString("recipient_one_id", String.valueOf(recipientId));
            params.putString("recipient_two_id", String.valueOf(trainerId));
            
            queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "wall_entries/wall_to_wall", params,
                    new DefaultGameRequestDelegate() {
                @Override
                public void gameRequestSucceeded(GameRequest request, JsonNode data) {
                    super.gameRequestSucceeded(request, data);

                    try
                    {
                        HashMap wallData = JsonUtils.getMapper().readValue(data, HashMap.class);
                        
                        Bundle result = parseWallData(wallData);
                        if(result == null) throw new RuntimeException("Something went wrong!");
                        
                        callback.success(result);
                    }
                    catch (RemoteException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonParseException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonMappingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            })));
        }

		// Posts a wall entry and returns the reply's wall data through parseWallData, like the
		// loaders.
		@Override
		public void postWallEntry(int recipientId, String body, boolean wallToWall,
                                  final IGameInterfaceResult callback) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("recipient_id", String.valueOf(recipientId));
			params.putString("body", body);
			params.putBoolean("wall_to_wall", wallToWall);
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "wall_entries", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);

					try
                    {
                   	HashMap wallData = JsonUtils.getMapper().readValue(data, HashMap.class);
                        
                        Bundle result = parseWallData(wallData);
                        if(result == null) throw new RuntimeException("Something went wrong!");
                        
                        callback.success(result);
                    }
                    catch (RemoteException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonParseException e) 
                    {
                        e.printStackTrace();
                    }
                    catch (JsonMappingException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

				}
			})));
		}

		// Deletes a wall entry. The reply must carry a positive deleted_id, which is handed back
		// to the caller.
		@Override
		public void deleteWall(final int wallEntryId, final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity, "wall_entries/" + wallEntryId, null, 
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
                        int deletedId = data.get("deleted_id").getIntValue();
                        
                        if(deletedId <= 0) throw new RuntimeException("Something went wrong!");
                        
                        Bundle result = new Bundle();
                        result.putInt("deleted_id", deletedId);
                        
						callback.success(result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		@Override
		public void setTrainerStatus(String status,
				final IGameInterfaceResult callback) throws RemoteException {
			Bundle params = new Bundle();
			params.putString("status", status);

			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "trainers/set_status", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}           
				}
			})));

		}

		// Blocks a trainer by posting blocked_user_id to "wall_blocks"; unblockUser deletes
		// "wall_blocks/<id>".
		@Override
		public void blockUser(int trainerId, final IGameInterfaceResult callback) throws RemoteException 
		{
			Bundle params = new Bundle();
			params.putString("blocked_user_id", String.valueOf(trainerId));
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "wall_blocks", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}   	
				}
			})));
		}

		@Override
		public void unblockUser(int trainerId, final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity, "wall_blocks/" + trainerId, null, 
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try {
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}   	
				}
			})));
		}

		// Posts the feed params to "trainers/feed_pets/<trainerId>" and calls back with no data.
		@Override
		public void feedPets(int trainerId, Bundle params,
				final IGameInterfaceResult callback) throws RemoteException 
		{
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "trainers/feed_pets/" + trainerId, params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try
					{
						callback.success(null);
					} catch (RemoteException e) {
					
						e.printStackTrace();
					}
				}
			})));            
		}

		// Chooses a starter family. It saves the pet from the reply and returns its id together
		// with the server's pet_message text.
		@Override
		public void pickPetFamily(String family,
				final IGameInterfaceResult callback) throws RemoteException 
		{
			Bundle params = new Bundle();
			params.putString("family", family);
			queue.add(new ServerRequestJob(GameRequest.post(BaseActivity.currentActivity, "pets", params, new DefaultGameRequestDelegate() {

				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try
					{
						HashMap firstPetData = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Pet pet = Model.save(Pet.class, firstPetData);
						
						String message = data.get("pet_message").getTextValue();
						
						Bundle results = new Bundle();
						results.putString("pet_message", message);
						results.putInt("pet_id", pet.id);
						
						callback.success(results);

					} catch (RemoteException e) {
					
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// levelUpPet and levelUpAbility both store the updated "pet" from the reply, even though
		// levelUpAbility addresses an ability_pets record.
		@Override
		public void levelUpPet(int petId, Bundle params,
				final IGameInterfaceResult callback) throws RemoteException 
        {
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity, "pets" + "/" + petId,
			        params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						HashMap petData = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Model.save(Pet.class, petData);
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		@Override
		public void levelUpAbility(int abilityPetId,
				final IGameInterfaceResult callback) throws RemoteException
        {
			queue.add(new ServerRequestJob(GameRequest.put(BaseActivity.currentActivity, "ability_pets/" + abilityPetId, null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						HashMap petData = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Model.save(Pet.class, petData);
						callback.success(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Merges news cached in the private file "news" with items newer than the latest cached
		// one. It returns every id, cached first, then new ones in reply order, and writes the
		// merged list back to the file.
		@Override
        public void loadNews(final IGameInterfaceResult callback)
        {
            Bundle params = new Bundle();          
            final ArrayList<Integer> news = new ArrayList<Integer>();
            final Set<Integer> newsSet = new HashSet<Integer>();
            List<HashMap> oldnews = new ArrayList<HashMap>();
            
            long lastNewsTime = 0;
            
            // Restore the news items cached on disk
            try
            {
                // Runs on the calling thread before anything is queued. A missing or unreadable
                // file is only printed, leaving an empty list and lastNewsTime 0, so the server is
                // asked for news since 0.
                ObjectInputStream ois = new ObjectInputStream(GameService.this.openFileInput("news"));
                oldnews = (List<HashMap>)ois.readObject();
                for(HashMap item : oldnews)
                {
                    NewsItem newsItem = Model.save(NewsItem.class, item);
                    news.add(newsItem.id);
                    newsSet.add(newsItem.id);
                    
                    // Converts created_at to whole seconds. For example, 90,500 ms becomes 90.
                    long time = newsItem.created_at.getTime() / 1000;
                    if(time > lastNewsTime) lastNewsTime = time;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            catch(ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            // The success delegate needs a final reference, and it appends new items to the same
            // list that was read from disk.
            final List<HashMap> foldnews = oldnews;

            params.putString("last_news_time", String.valueOf(lastNewsTime));
            
            queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "news_items", params, new DefaultGameRequestDelegate() {

        @Override
        public void gameRequestSucceeded(GameRequest request, JsonNode data) {
            super.gameRequestSucceeded(request, data);
            JsonNode node = data.get("news_items");
            for (int i = 0; i < node.size(); i++) {
                JsonNode newsItem = node.get(i);
                try {
                    HashMap hm = JsonUtils.getMapper().readValue(newsItem, HashMap.class);
                    NewsItem ni = Model.save(NewsItem.class, hm);
                    // Items already cached are saved again to refresh the model, but are not added
                    // twice to the id list or the file.
                    if(!newsSet.contains(ni.id)) {
                        newsSet.add(ni.id);
                        news.add(ni.id);
                        foldnews.add(hm);
                    } 
                    
                } catch (JsonParseException e1) {
                    e1.printStackTrace();
                } catch (JsonMappingException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            try {
                ObjectOutputStream oos = new ObjectOutputStream(
                        GameService.this.openFileOutput("news", Context.MODE_PRIVATE));
                oos.writeObject(foldnews);
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(callback != null) { 
                Bundle b = new Bundle();
                b.putIntegerArrayList("news_items", news);
                try {
                    callback.success(b);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }    
    })));
        }    

		// Fetches and saves trainer zones once per process. The flag is set only after the whole
		// reply is saved.
		@Override
		public void loadTrainerZones(final IGameInterfaceResult callback) throws RemoteException 
		{
			if(trainerZonesLoaded)
            {
                callback.success(null);
            }
            else
            {		    
    			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "trainer_zones", null, new DefaultGameRequestDelegate() {

    				@Override
    				public void gameRequestSucceeded(GameRequest request, JsonNode data)
    				{
    					super.gameRequestSucceeded(request, data);

    					try {
    						List<HashMap> trainerZoneDicts = JsonUtils.getMapper().readValue(data.get("trainer_zones"), new TypeReference<List<HashMap>>(){});

    						for(HashMap trainerZoneDict : trainerZoneDicts)
    						{
    							TrainerZone z = Model.save(TrainerZone.class, trainerZoneDict);
    						}
    						ArrayList<Task> tasks = Model.allContent(BaseActivity.currentActivity, Task.class);
    						for(Task t : tasks){
    						}
    						trainerZonesLoaded = true;
    						callback.success(null);
    					} catch (JsonParseException e) {
    						e.printStackTrace();
    					} catch (JsonMappingException e) {
    						e.printStackTrace();
    					} catch (IOException e) {
    						e.printStackTrace();
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					}

    				}
    			})));
    		}
		}

		@Override
		public void loadAssets(final IGameInterfaceResult callback)
				throws RemoteException
		{
			
		}

		// Deletes a pet on the server, removes it locally, and sets pet_id to 0 on every cached
		// owned item that pointed to it.
		@Override
		public void sellPet(final int petId, final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity,
			        "pets/" + petId, null,
					new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try
					{
					    Model.delete(Pet.class, petId);
					    
					    for(OwnedItem ownedItem : Model.getCachedModels(OwnedItem.class))
					    {
					        if(ownedItem.pet_id == petId) ownedItem.pet_id = 0;
					    }
					    
						callback.success(null);
					} catch (RemoteException e) {
						
						e.printStackTrace();
					}
				}

			})));
		}

		// Asks the server to reset a pet through a GET, saves the returned pet and calls back with
		// no data.
		@Override
		public void resetPet(int petId, final IGameInterfaceResult callback) throws RemoteException {
			queue.add(new ServerRequestJob(GameRequest.get(BaseActivity.currentActivity, "pets/reset/" + petId, null, new DefaultGameRequestDelegate() {
				
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data) {
					super.gameRequestSucceeded(request, data);
					try
					{
						HashMap petData = JsonUtils.getMapper().readValue(data.get("pet"), HashMap.class);
						Pet pet = Model.save(Pet.class, petData);
						
						callback.success(null);

					} catch (RemoteException e) {
					
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} 
			})));
		}

		// Deletes the user trainer on the server, then removes the local trainer tasks, zones,
		// awards and preferences and empties the shared preference list. The trainer id is read
		// when the call is made.
		@Override
		public void reset(final IGameInterfaceResult callback) throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.delete(BaseActivity.currentActivity, "trainers/" + GameService.getUserTrainer().id, null, new DefaultGameRequestDelegate() 
			{
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);
					try
					{
						Model.deleteAll(TrainerTask.class);
						Model.deleteAll(TrainerZone.class);
						Model.deleteAll(TrainerAward.class);
						Model.deleteAll(TrainerPreference.class);
						GameService.trainerPreferences = new ArrayList<TrainerPreference>();

						callback.success(null);

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Rebuilds the preference list from a preferenceId → Boolean map. Each record uses the key
		// as both id and preference_id, with the current trainer's id. For example, {"3": true}
		// gives id 3, preference_id 3, setting true.
		protected void updateTrainerPreferences(HashMap<String, Object> trainerPreferencesDict)
		{
			GameService.trainerPreferences.clear();
			for (String preferenceId : trainerPreferencesDict.keySet())
			{
				HashMap<String, Object> trainerPreferenceDict = new HashMap<String, Object>();
				trainerPreferenceDict.put("id", Integer.valueOf(preferenceId));
				trainerPreferenceDict.put("preference_id", Integer.valueOf(preferenceId));
				trainerPreferenceDict.put("trainer_id", GameService.getUserTrainer().id);
				trainerPreferenceDict.put("setting", (Boolean)trainerPreferencesDict.get(preferenceId));
				GameService.trainerPreferences.add(Model.save(TrainerPreference.class, trainerPreferenceDict));
			}
		}

		// Reads the preference map under "trainer_preferences" and rebuilds the shared list
		// through updateTrainerPreferences.
		@Override
		public void loadTrainerPreferences(final IGameInterfaceResult callback) throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.get(GameService.this, "trainer_preferences", null, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try
					{
						HashMap<String, Object> trainerPreferencesDict = JsonUtils.getMapper().readValue(data.get("trainer_preferences"), new TypeReference<HashMap<String, Object>>(){});
						updateTrainerPreferences(trainerPreferencesDict);

						callback.success(null);

					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})));
		}

		// Posts new settings. The server's "preferences" array then replaces the shared list, the
		// same way loadGame fills it.
		@Override
		public void setTrainerPreferences(Bundle params,
				final IGameInterfaceResult callback) throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.post(GameService.this, "trainer_preferences", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					try
					{
		                JsonNode jpreferences = data.get("preferences");
		                ArrayList<HashMap> hmpreferences = JsonUtils.getMapper().readValue(jpreferences, new TypeReference<ArrayList<HashMap>>(){});
						GameService.trainerPreferences = Model.saveArray(TrainerPreference.class, hmpreferences);

						callback.success(null);

					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}     
				}
			})));
		}

		// Saves the enemy pets of a live match and returns their ids as "enemyPetIds".
		@Override
		public void loadLiveBattle(Bundle params,
				final IGameInterfaceResult callback) throws RemoteException
		{
			queue.add(new ServerRequestJob(GameRequest.get(GameService.this, "arena_matches/1", params, new DefaultGameRequestDelegate() {
				@Override
				public void gameRequestSucceeded(GameRequest request, JsonNode data)
				{
					super.gameRequestSucceeded(request, data);

					Bundle bundle = new Bundle();

					try
					{
						ArrayList<Integer> petIds = new ArrayList<Integer>(3);

						for(JsonNode petNode : data.get("enemy_pets"))
						{
						    HashMap petData = JsonUtils.getMapper().readValue(petNode, HashMap.class);
						    Pet pet = Model.save(Pet.class, petData);
							petIds.add(pet.id);
						}

						bundle.putIntegerArrayList("enemyPetIds", petIds);

					} 
					catch (JsonParseException e)
					{
						e.printStackTrace();
					}
					catch (JsonMappingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// Runs even when parsing failed, so the caller then gets a bundle without
					// enemyPetIds or with only some ids.
					try
					{
						callback.success(bundle);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			})));
		}

		// Lets bound clients schedule and cancel notifications on this service instance.
		@Override
		public void scheduleNotifications() throws RemoteException 
		{			
			GameService.this.scheduleNotifications();	
		}
		
		@Override
		public void cancelNotifications() throws RemoteException 
		{
			GameService.this.cancelNotifications();	
		}

        // Fetches the user trainer only when none is set, with popups suppressed, and calls back
        // after the default handler has processed the reply. With a trainer already set, it
        // answers at once.
        @Override
        public void reloadTrainer(final IGameInterfaceResult callback) throws RemoteException
        {
            if(getUserTrainer() == null)
            {
                ZLog.e(this, "null userTrainer, making request");
                GameRequest heartbeatRequest = GameRequest.get(GameService.this, "trainers/user_trainer", 
                        null, new DefaultGameRequestDelegate() {
                    @Override
                    public void gameRequestSucceeded(GameRequest request, JsonNode data)
                    {
                        ZLog.e(this, "Request to fetch trainer succeeded");
                        super.gameRequestSucceeded(request, data);
                        try {
                            callback.success(null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                heartbeatRequest.ignorePopups = true;
                GameService.this.queue.add(new ServerRequestJob(heartbeatRequest));
            }
            else
            {
                callback.success(null);
            }
        }
	};
}
