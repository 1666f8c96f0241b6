/*
 * Drives matchmaking over a ZConnection and acts as its delegate until a match is found. Once the
 * socket opens it sends the ability signature; the server can then send abilities to store, an
 * "ok" that triggers the queue request with trainer id, live arena team and version, wait
 * estimates, or an error. A message with an opponent id builds a ZArenaMatch, hands the
 * connection's delegate over to it and reports the match. Failures and lost connections reach the
 * caller through matchNotFound.
 */
package com.evvetor.monsterkingdom.network;

import android.content.Context;

import com.evvetor.monsterkingdom.models.Ability;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.network.HTTPRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ZMatchMaker implements ZConnection.ZConnectionDelegate, Serializable {
	
	public interface ZMatchMakerDelegate {
		public void matchFound(ZArenaMatch match);
        public void matchNotFound(String message);
        public void activity(String message);
	}

    ZConnection connection;
    Context context;
    ZArenaMatch arenaMatch;
    public ZMatchMakerDelegate delegate;
    
    public ZMatchMaker(Context context, ZMatchMakerDelegate delegate) {
    	this.context = context;
    	this.delegate = delegate;
        // Connecting starts here, so messages can arrive as soon as the constructor returns.
        this.connection = new ZConnection(HTTPRequest.arenaHost, HTTPRequest.kArenaPort, this);
    }
    
    public void cancel() {
        this.connection.close();
    }

	@Override
	public void didReceiveData(ZConnection connection, HashMap data) {
		if (data.containsKey("opponentId")) {
            this.arenaMatch = new ZArenaMatch();
            this.arenaMatch.connection = connection;
            // From here on, messages on this connection go to the match and no longer to the
            // matchmaker.
            connection.delegate = this.arenaMatch;
            
            this.arenaMatch.enemyUsername = (String)data.get("enemyUsername");
            this.arenaMatch.enemyPetIds = (ArrayList<Integer>)data.get("enemyPets"); 
            this.arenaMatch.opponentTrainerId = (Integer)data.get("opponentId"); 
            this.arenaMatch.seed = ((Integer)data.get("seed")).longValue();
            this.arenaMatch.firstTurn = (Boolean)data.get("firstTurn"); 
            this.arenaMatch.clientTimeout = (Integer)data.get("clientTimeout");
            this.arenaMatch.serverTimeout = (Integer)data.get("serverTimeout");
            // Read through Number because a JSON rating may come back as either an Integer or a
            // Double.
            this.arenaMatch.enemyRating = ((Number)data.get("enemyRating")).doubleValue();
            this.arenaMatch.enemyRank = (Integer)data.get("enemyRank");
            this.arenaMatch.enemyIconId = (Integer)data.get("enemyIcon");
            this.delegate.matchFound(this.arenaMatch);
        } else if (data.containsKey("estimatedWait")) {
            Integer wait = (Integer)data.get("estimatedWait");
            // Integer division rounds down: 60 gives "less than a minute", while 150 gives 150 /
            // 60 = 2, shown as "2 minutes".
            if (wait <= 60) {
            	this.delegate.activity("Estimated wait: less than a minute");
            } else {
            	this.delegate.activity(String.format("Estimated wait: %d minutes",  wait / 60));
            }
        } else if (data.containsKey("error")) {
        	this.delegate.matchNotFound((String)data.get("error"));
        } else if (data.containsKey("abilities")) {
        	DLGame.saveContent(this.context, (HashMap<String,Object>)data.get("abilities"));
        } else if (data.containsKey("ok")) {
        	// An "ok" reply prompts the request to join the queue with the player's trainer and
        	// live team.
        	Trainer trainer = GameService.getUserTrainer();
        	HashMap<String, Object> filters = new HashMap<String, Object>();
            
            filters.put("trainerId", trainer.id);
            filters.put("pets", Trainer.getLiveArenaTeamIds(this.context));
            filters.put("version", "1.9.9.1");
            
            this.connection.sendData(filters);
        }
	}

    @Override
	public void didChangeState(ZConnection connection, ZConnection.ZConnectionState state) {
        // Any state other than Opened is reported as a lost connection.
        if (state == ZConnection.ZConnectionState.ZConnectionOpened) {
            HashMap data = new HashMap();
            data.put("signature", Ability.getSignature(this.context));
            connection.sendData(data);
            this.delegate.activity("Checking abilities...");
        } else {
            this.delegate.matchNotFound("Lost connection to server.");
        }
    }
    
    @Override
	public void didFailWithError(ZConnection connection, Error error) {
        this.delegate.matchNotFound(error.getLocalizedMessage());
    }
}
