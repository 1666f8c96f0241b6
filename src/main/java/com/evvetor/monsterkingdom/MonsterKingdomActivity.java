/*
 * Runs the launch screen: once the game service is bound it checks connectivity, asks the service
 * which content names are needed, may first show a cross-promotion screen, then fetches each
 * content item in turn before downloading missing assets. One progress bar covers both phases, and
 * every bar or label update from a service or downloader callback is posted with runOnUiThread.
 * When assets finish, abilities are loaded and sign-in runs on a new thread, and its answer picks
 * the home screen or signup. The pending-content queue, promo state and progress counters are
 * fields shared across these callbacks.
 */
package com.evvetor.monsterkingdom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.evvetor.monsterkingdom.media.MKMediaPlayer;
import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;
import com.evvetor.monsterkingdom.util.MonsterKingdomIntent;
import com.evvetor.network.JsonUtils;
import com.evvetor.network.session.SigninRequest;
import com.evvetor.network.session.SigninRequestDelegate;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class MonsterKingdomActivity extends BaseActivity {
	
	/**
	 * The bar is split into two phases: content fills 0 to 0.4 and assets fill 0.4 to 1.0, so
	 * ASSET_START plus ASSET_TOTAL equals FINISH.
	 */
	private static float CONTENT_TOTAL = 0.4f;
	private static float ASSET_TOTAL = 0.6f;
	private static float ASSET_START = 0.4f;
	private static float FINISH = 1.0f;
	
	/**
	 * Queue of content names still to load; it stays null until the service returns the list,
	 * which onRestart uses to tell whether loading began.
	 */
	ArrayList<String> contentToFetch;
	
	/**
	 * Set once a promo is launched so it shows at most once; the interface is kept so loading can
	 * resume when the user comes back.
	 */
	protected boolean promoAlreadyShown = false;
	private IGameInterface promoInterface;
	
	/**
	 * contentCount is fixed when the list arrives while currentContentCount rises per item; the
	 * asset pair works the same way.
	 */
	private int contentCount = 0;
	private int currentContentCount = 0;
	private int assetCount = 0;
	private int currentAssetCount = 0;

	@Override
	protected void setBackgroundImage() {}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monster_kingdom);
        AutoResizeTextView versionText = (AutoResizeTextView) findViewById(R.id.versionText);
		versionText.setTypeface(typewriter);
		versionText.setText("1.9.9.1");
        MKMediaPlayer.initialize(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Display density and screen size class are stored in static fields on ZUtils for other
        // code to read.
        ZUtils.density = metrics.densityDpi;
        ZUtils.screenLayout = getResources().getConfiguration().screenLayout;
		// The mask keeps only the size bits of screenLayout, dropping the other layout flags.
		ZUtils.screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
    }
    
    protected void initializeKiip() {
		
	}
	
	protected void finishKiip() {
        
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only resumes when the promo interrupted loading before any content list was stored;
        // other restarts do nothing.
        if (promoAlreadyShown && contentToFetch == null) fetchContents(promoInterface); // back from the promo: go on loading
    }
    
    @Override
    protected void onServiceBound(final IGameInterface gameInterface) {
    	// Offline, a non-cancelable dialog is shown whose only button finishes the activity.
    	if (this.isOnline()) {
    		fetchContents(gameInterface);
    	} else {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Sorry, you need to be connected to the internet to play!")
    		       .setTitle("No internet connection found!")
    		       .setCancelable(false)
    		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                MonsterKingdomActivity.this.finish();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
    
    private void fetchContents(final IGameInterface gameInterface) {
		final AutoResizeTextView progressText = (AutoResizeTextView) findViewById(R.id.progressText);
		progressText.setText("Checking Content...");
		final RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.progressBar);
		progressBar.setPercentage(0.0f);
    	try {
			gameInterface.loadContentToFetch(new IGameInterfaceResult.Stub() {
				
				@Override
				public void success(Bundle data) {
					
					// On the first answer carrying a promo, the promo screen opens instead of
					// loading; the later call from onRestart skips this branch because
					// promoAlreadyShown is true.
					if(data.containsKey("promo") && !promoAlreadyShown) { //show the promo here
						promoAlreadyShown = true;
						promoInterface = gameInterface;
						HashMap<String, Object> promo = (HashMap<String, Object>) data.getSerializable("promo");
						Intent i = new MonsterKingdomIntent(MonsterKingdomActivity.this, CrossPromoActivity.class);
						i.putExtra("promo", promo);
						//forced situations
			    		boolean forced = ((Boolean)promo.get("forced"));
			    		// A forced promo adds CLEAR_TOP, so if that activity is already in the
			    		// task the activities above it are closed.
			    		if(forced) 
			    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					} else { //get the content
						contentToFetch = data.getStringArrayList("contentToFetch");
						boolean autostarted = MonsterKingdomActivity.this.getIntent().getBooleanExtra("autostarted", false);
						// An autostarted launch with nothing new to download ends at once instead
						// of going on to the game.
						if(contentToFetch.size() == 0 && autostarted) {
							log("No new content, and autostarted, so finish");
		    				MonsterKingdomActivity.this.finish();
						} else {
					   		contentCount = contentToFetch.size();
					   		MonsterKingdomActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressText.setText("Loading Content...");
								}
							});
					   		fetchContent(gameInterface);
						}
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Loads one item per call: it takes the head of the queue, moves the bar, and asks the service
     * to load it, and the success callback calls this method again, so items load strictly one
     * after another. Once the queue is empty it switches to asset download. Example: with 4 items,
     * dequeuing the second sets the bar to 2/4 × 0.4 = 0.2.
     */
    private void fetchContent(final IGameInterface gameInterface) {
    	final AutoResizeTextView progressText = (AutoResizeTextView) findViewById(R.id.progressText);
    	final RoundedProgressBar progressBar = (RoundedProgressBar) findViewById(R.id.progressBar);
    	try {
			if (contentToFetch.size() > 0) {
				final String name = contentToFetch.remove(0);
				currentContentCount++;
				MonsterKingdomActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressBar.setPercentage((float)currentContentCount/(float)contentCount * CONTENT_TOTAL);
					}
				});
				log("Fetching content " + name);
				gameInterface.loadContent(name, new IGameInterfaceResult.Stub() {
					
					@Override
					public void success(Bundle data) throws RemoteException {
						fetchContent(gameInterface);
					}
				});
			} else {
				MonsterKingdomActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressText.setText("Loading Images...");
						progressBar.setPercentage(ASSET_START);
						
					}
				});
				// all content loaded now fetch assets
				final GameService.AssetDownloader downloader = new GameService.AssetDownloader(this);
			    downloader.delegate = new GameService.AssetDownloaderDelegate() {
			    	public void assetsDownloading() {
			    		// Records how many assets are missing so each per-asset callback below has
			    		// its denominator.
			    		assetCount = downloader.missingAssets.size();
			    	}
			    	
			    	public void assetsDownloaded() {
			    		MonsterKingdomActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressText.setText("Starting Game...");
								progressBar.setPercentage(FINISH);
							}
						});
						// Abilities are loaded only after every asset download has finished and
						// before sign-in starts.
						Ability.loadBattleAbilities(MonsterKingdomActivity.this);
						Ability.allContent(MonsterKingdomActivity.this, Ability.class);
			    		signin(gameInterface);
			    	}
			    	
					@Override
					public void assetDownloading(String name) {
						currentAssetCount++;
						MonsterKingdomActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Example: with 10 missing assets, the third download sets 0.4 +
								// 3/10 × 0.6 = 0.58.
								progressBar.setPercentage(ASSET_START + (float)currentAssetCount/(float)assetCount * ASSET_TOTAL);
							}
						});
					}
					
					@Override
					public void assetDownloaded() {
						
					}
			    };
			    downloader.start();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
    }
    
    /**
     * Sign-in runs on a new thread. If the user is signed in and the response has no starting
     * families, the saved game is loaded and the home screen opens. Otherwise signup opens, and
     * the families are passed to it through a static field on GameService.
     */
    private void signin(final IGameInterface gameInterface) {
    	Runnable signinRunner = new Runnable() {
    		
    		@Override
    		public void run() {
    			SigninRequest.signin(MonsterKingdomActivity.this, new SigninRequestDelegate() {
    				
    				@Override
    				public void signinCompletedWithData(JsonNode rootNode) {
    					try {
    						boolean signedIn = rootNode.get("signed_in").getBooleanValue();
    						log("is signed in? : " + signedIn);
    						List<HashMap<String, String>> startingFamilies = null;
    						if (rootNode.has("starting_families")) {
    							// Jackson maps the JSON array into a list of string-to-string
    							// maps.
    							startingFamilies = JsonUtils.getMapper().readValue(rootNode.get("starting_families"), new TypeReference<List<HashMap<String, String>>>(){});
    						}
    						if (signedIn && startingFamilies == null) {
    							gameInterface.loadGame(new UIGIResult() {
    								
    								@Override
    								protected void successOnUiThread(Bundle data) {
    									Intent i = new MonsterKingdomIntent(MonsterKingdomActivity.this, HomeScreenActivity.class);
    									startActivity(i);
    									// The ad returned with the game is looked at only once the
    									// main tutorial track is complete; a text offer opens the
    									// cross-promo screen over the home screen.
    									if (TutorialTrack.isComplete(MonsterKingdomActivity.this, "main")) {
    										HashMap<String, Object> ad = (HashMap<String, Object>) data.getSerializable("ad");
											if(ad != null) {
												boolean showBanner = ad.get("offer_type").toString().equals("text");
												if(showBanner) {
						    						Intent j = new MonsterKingdomIntent(MonsterKingdomActivity.this, CrossPromoActivity.class);
						    						j.putExtra("promo", ad);
						    						//forced situations
						    						boolean forced = ((Boolean)ad.get("forced"));
						    			    		if(forced) 
						    			    			j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    						startActivity(j);
												} else {
													ad.containsKey("featured");
												}
											}
    									}
			    						// The launch screen closes after starting the next screen,
			    						// so Back does not return to it.
			    						MonsterKingdomActivity.this.finish();
    								}
    								
    							});
    						} else {
		    					GameService.startingFamilies = startingFamilies;
		    					Intent i = new MonsterKingdomIntent(MonsterKingdomActivity.this, SignupActivity.class);
		    					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    					// The tutorial flag is set only for a user who is signed in but
		    					// still has starting families to choose from.
		    					if (startingFamilies != null && signedIn) {
		    						i.putExtra("showTutorial", true);
		    					}
		    					startActivity(i);
						    	MonsterKingdomActivity.this.finish();
    						}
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
    				
    				@Override
    				public void signinFailed(JsonNode rootNode) {
    					// A failed sign-in is only logged, and the launch screen stays open.
    					log("Signin failed!");
    				}
    			});
    		}
    		
    	};
    	Thread thread = new Thread(signinRunner);
		thread.start();
    }
}
