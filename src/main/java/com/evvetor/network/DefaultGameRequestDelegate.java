/*
 * Handles the outcome of a game API call by updating the local models and the current activity. On
 * success it saves the user's trainer and pets from the response through Model.save. It then
 * gathers every popup the server asked for into a list of maps, hands that list to
 * BaseActivity.currentActivity, and queues popup display on the UI thread. On error or failure it
 * logs the problem, hides the loading indicator and passes a message to stopTheShow. All UI work
 * goes through the static current activity.
 */
package com.evvetor.network;

import com.evvetor.monsterkingdom.BaseActivity;
import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Pet;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class DefaultGameRequestDelegate implements GameRequestDelegate {

	@Override
	public void gameRequestSucceeded(GameRequest request, JsonNode data) {
		// The trainer object is read into a plain map before saving; a parse failure only prints a
		// stack trace, and the pets are still processed.
		if (data.has("user_trainer")) {
			try {
                Trainer trainer = Model.save(Trainer.class, JsonUtils.getMapper().readValue(data.get("user_trainer"), HashMap.class));
				GameService.setUserTrainer(trainer);
			} catch (JsonParseException e1) {
				e1.printStackTrace();
			} catch (JsonMappingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		JsonNode pets = data.get("user_pets");
		if (pets != null) {
			try {
				// The TypeReference keeps the generic list type, so Jackson returns one map per
				// pet, and each map is saved in turn.
				List<HashMap> petsObj = JsonUtils.getMapper().readValue(pets, new TypeReference<List<HashMap>>() {}); 
				Iterator<HashMap> iterator = petsObj.iterator();
				while (iterator.hasNext()) {
					HashMap pet = iterator.next();
					Pet p = Model.save(Pet.class, pet);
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
			// The whole response is read again as a map; the order of the checks below sets popup
			// order: top-level msg, popup_data msg entries, new_pet, evolution, mastered,
			// level_up, component, rank_up. For example,
			// {"msg":"Hi","popup_data":{"level_up":[{}]}} yields a msg entry followed by a
			// level_up entry.
			HashMap serverData = JsonUtils.getMapper().readValue(data, HashMap.class);
			ArrayList<HashMap> popupDataHashMaps = new ArrayList<HashMap>();
			if (serverData != null) {
				if (serverData.get("msg") != null) {
					HashMap popupData = new HashMap();
					popupData.put("popupType", "msg");
					popupData.put("msg", serverData.get("msg"));
					popupDataHashMaps.add(popupData);
				}
				if (serverData.containsKey("popup_data")) {
					// The casts require popup_data to be an object, msg to be a list of strings,
					// and evolution, mastered, level_up and component to be lists of objects.
					HashMap serverPopupData = (HashMap)(serverData.get("popup_data"));
					if (serverPopupData.containsKey("msg")) {
						for(String message : (List<String>)serverPopupData.get("msg")) {
							HashMap popupData = new HashMap();
							popupData.put("popupType", "msg");
							popupData.put("msg", message);
							popupDataHashMaps.add(popupData);
						}
					}
					if (serverPopupData.containsKey("new_pet")) {
						HashMap popupData = (HashMap)serverPopupData.get("new_pet");
						// The server's own map is tagged with popupType in place rather than
						// copied.
						popupData.put("popupType", "new_pet");
						popupDataHashMaps.add(popupData);
					}
					if (serverPopupData.containsKey("evolution")) {
						for(HashMap popupData : (List<HashMap>)serverPopupData.get("evolution")) {
							popupData.put("popupType", "evolution");
							popupDataHashMaps.add(popupData);
						}
					}
					if (serverPopupData.containsKey("mastered")) {
						for(HashMap popupData : (List<HashMap>)serverPopupData.get("mastered")) {
							popupData.put("popupType", "mastered");
							popupDataHashMaps.add(popupData);
						}
					}
					if (serverPopupData.containsKey("level_up")) {
						for(HashMap popupData : (List<HashMap>)serverPopupData.get("level_up")) {
							popupData.put("popupType", "level_up");
							popupDataHashMaps.add(popupData);
						}
					}
					if (serverPopupData.containsKey("component")) {
						for(HashMap componentDict : (List<HashMap>)serverPopupData.get("component")) {
							componentDict.put("popupType", "component");
							popupDataHashMaps.add(componentDict);
						}
					}
					// Only the presence of rank_up matters; its value is ignored and true is
					// stored.
					if (serverPopupData.containsKey("rank_up")) {
						HashMap popupData = new HashMap();
						popupData.put("popupType", "rank_up");
						popupData.put("rank_up", true);
						popupDataHashMaps.add(popupData);
					}
				}
			}
			// This runs even when the list is empty, and it is skipped when reading the response
			// throws.
			BaseActivity.currentActivity.setPopupData(popupDataHashMaps);
			
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is scheduled even if reading the popups failed above.
		if (!request.ignorePopups) {
			BaseActivity.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BaseActivity.currentActivity.processPopups();
				}
			});
		}
	}

	@Override
	public void gameRequestError(GameRequest request, final ServerFailure error) {
		// The error may be null, for example when GameRequest has already shown a no-energy
		// upsell; then only the loading indicator is hidden.
		if (error != null) {
			ZLog.e(this, String.format("game request error: %s", error.toString()));
		}
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseActivity.currentActivity.hideLoading();
				if (error != null) {
					BaseActivity.currentActivity.stopTheShow(error.showstopper);
				}
			}
		});
	}

	@Override
	public void gameRequestFailed(GameRequest request, final ServerFailure error) {
		if (error != null) {
			ZLog.e(this, String.format("game request failed: %s", error.toString()));
		}
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseActivity.currentActivity.hideLoading();
				if (error != null) {
					String errorString = "Sorry! The server could not be reached at this time. Please try again.";
					// Priority is otherError, then showstopper, then the default text; when both
					// are non-empty, otherError is shown.
					if (error.showstopper != null && !error.showstopper.equals("")) {
						errorString = error.showstopper;
					}
					if (error.otherError != null && !error.otherError.equals("")) {
						errorString = error.otherError;
					}
					BaseActivity.currentActivity.stopTheShow(errorString);
				}
			}
		});
	}

}
