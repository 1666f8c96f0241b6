/*
 * Client side of a networked arena battle. Outgoing actions are packed into small maps and sent
 * over the current ZConnection, and moves and pet choices carry the turn count. Incoming maps are
 * checked for turn order, then dispatched by key to a ZArenaMatchDelegate. When the connection
 * fails while a match id is known, reconnects are retried with a doubling delay up to
 * MAX_RECONNECTS times, and each newly opened connection first announces trainer id, match id and
 * turn count.
 */
package com.evvetor.monsterkingdom.network;

import com.evvetor.monsterkingdom.models.Model;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.network.HTTPRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ZArenaMatch implements ZConnection.ZConnectionDelegate, Serializable {

    /**
     * Cap on retries since the last successful open; the counter returns to zero whenever a
     * connection opens.
     */
    public static final int MAX_RECONNECTS = 4;

    public String enemyUsername;
    public double enemyRating;
    public int enemyIconId;
    public int enemyRank;
    public int clientTimeout;
    public int serverTimeout;
    public boolean firstTurn;

    public int matchId;
    public long seed;
    public int opponentTrainerId;

    /**
     * Last accepted turn number: an incoming tc must be exactly one more, and outgoing moves and
     * pet choices carry the current value.
     */
    public int turnCount = 0;

    public ArrayList<Integer> enemyPetIds;

    public int reconnects;
    /**
     * Seconds to wait before the next retry. Each reconnect doubles it and nothing resets it, so
     * four back-to-back failures wait 2, 4, 8 and 16 seconds.
     */
    public int reconnectDelay = 2;

    /**
     * Receives the decoded server messages and connection state changes; disconnect sets it to
     * null.
     */
    public interface ZArenaMatchDelegate {
        void battleReady();
        void moveMade(int trainerId, int moveId);
        void petSwapped(int trainerId, int petId);
        void petPicked(int trainerId, int petId);
        void battleEnded(HashMap<String,Object> outcome);
        void sendEvents();
        void opponentDisconnected(String message);
        void disconnected(String message);
        void timedOut();
    }
    public ZArenaMatchDelegate delegate;

    public ZConnection connection;

    /**
     * Always uses this.connection, so after reconnect replaces it, sends go to the newest
     * connection.
     */
    protected void sendData(HashMap<String,Object> data) {
        this.connection.sendData(data);
    }

    public void sendMove(int abilityId) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("abilityId", abilityId);
        data.put("tc", this.turnCount);
        this.sendData(data);
    }

    public void sendPetPick(int petId) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("petId", petId);
        data.put("tc", this.turnCount);
        this.sendData(data);
    }

    public void sendPetSwap(int petId) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("petId", petId);
        data.put("tc", this.turnCount);
        data.put("swap", true);
        this.sendData(data);
    }

    /**
     * Event batches carry no tc.
     */
    public void sendEvents(List<List<Map<String,String>>> events) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("events", events);
        this.sendData(data);
    }

    public void sendError(String error, List<List<Map<String,String>>> exportLog) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("error", error);
        data.put("events", exportLog);
        this.sendData(data);
    }

    public void reportBattleResult(boolean result) {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("result", result);
        this.sendData(data);
    }

    public void reportInvalidBattle() {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("invalid", true);
        this.sendData(data);
    }

    public void ready() {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("ready", true);
        this.sendData(data);
    }

    public void flee() {
        HashMap<String, Object> data = new HashMap<String,Object>();
        data.put("flee", true);
        this.sendData(data);
    }

    /**
     * The delegate is cleared before closing, which also makes any pending retry timer skip its
     * reconnect.
     */
    public void disconnect() {
        this.delegate = null;
        this.connection.close();
    }

    public boolean connected() {
        return this.connection.isOpen();
    }

    /**
     * Creates a new connection to the arena host and replaces the old object, doubling the delay
     * and counting the attempt.
     */
    public void reconnect() {
        this.connection = new ZConnection(HTTPRequest.arenaHost, HTTPRequest.kArenaPort, this);
        this.reconnectDelay *= 2;
        this.reconnects += 1;
    }

    // ZConnectionDelegate methods

    @Override
    public void didReceiveData(ZConnection conn, HashMap data) {
        // Turn check: with turnCount 3 only tc 4 is accepted; anything else reports "Invalid turn
        // count." and drops the message. Messages without tc skip the check.
        if (data.containsKey("tc")) {
            int newTurnCount = (Integer)data.get("tc");
            if (newTurnCount != this.turnCount+1) {
                this.delegate.disconnected("Invalid turn count.");
                return;
            }
            this.turnCount = newTurnCount;
        }
        // Dispatch goes by key and the first match wins in this order, so a map holding both
        // abilityId and petId counts only as a move.
        if (data.containsKey("abilityId")) {
            int trainerId = (Integer)data.get("trainerId");
            int abilityId = (Integer)data.get("abilityId");
            // Moves from anyone other than this user and the known opponent are ignored.
            if (trainerId == GameService.getUserTrainer().id || trainerId==this.opponentTrainerId) {
                this.delegate.moveMade(trainerId, abilityId);
            }
        }
        else if (data.containsKey("swapPet") && data.containsKey("petId")) {
            int trainerId = (Integer)data.get("trainerId");
            int petId = (Integer)data.get("petId");
            this.delegate.petSwapped(trainerId, petId);
        }
        else if (data.containsKey("petId")) {
            int trainerId = (Integer)data.get("trainerId");
            int petId = (Integer)data.get("petId");
            this.delegate.petPicked(trainerId, petId);
        }
        else if (data.containsKey("ready")) {
            // The matchId set here must be positive for reconnect attempts to be made.
            this.matchId = (Integer)data.get("matchId");
            this.delegate.battleReady();
        }
        else if (data.containsKey("timedOut")) {
            this.delegate.timedOut();
        }
        else if (data.containsKey("oppDisc")) {
            this.delegate.opponentDisconnected((String)data.get("oppDisc"));
        }
        else if (data.containsKey("disconnected")) {
            this.delegate.disconnected((String)data.get("disconnected"));
            // The delegate is told before disconnect clears it.
            this.disconnect();
        }
        else if (data.containsKey("report")) {
            // update our trainer
            HashMap<String,Object> trainerData = (HashMap)data.get("user_trainer");
            // A report without user_trainer neither saves anything nor ends the battle.
            if (null != trainerData) {
                // save the trainer data
                Model.save(Trainer.class, trainerData);
                // The whole report map is passed on as the outcome.
                this.delegate.battleEnded(data);
                this.disconnect();
            }
        }
        else if (data.containsKey("sendEvents")) {
            this.delegate.sendEvents();
        }
    }

    @Override
    public void didChangeState(ZConnection conn, ZConnection.ZConnectionState state) {
        if (state == ZConnection.ZConnectionState.ZConnectionOpened) {
            // describe ourself
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("trainerId", GameService.getUserTrainer().id);
            data.put("matchId", this.matchId);
            data.put("tc", this.turnCount);
            conn.sendData(data); // a reconnect can open before this.connection is set to it
            // Reset only after the greeting is sent, so each successful open starts a fresh retry
            // budget.
            this.reconnects = 0;
        }
        else if (state == ZConnection.ZConnectionState.ZConnectionClosed) {
            // A close is reported without retrying; retries come only from didFailWithError.
            this.delegate.disconnected("Lost server connection.");
        }
    }

    @Override
    public void didFailWithError(ZConnection conn, Error error) {
        // Retries need a positive matchId and fewer than MAX_RECONNECTS attempts since the last
        // open; otherwise the error message goes to the delegate, if one is still attached.
        if (this.reconnects < ZArenaMatch.MAX_RECONNECTS && this.matchId > 0) {
            // retry after a growing delay
            Timer t = new Timer();
            // A java.util.Timer runs the task on its own background thread, so reconnect runs off
            // the caller's thread, one timer per retry.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (delegate != null) { // not disconnected meanwhile
                        reconnect();
                    }
                }
            }, this.reconnectDelay*1000);
        }
        else if (this.delegate != null) {
            this.delegate.disconnected(error.getLocalizedMessage());
        }
    }

}
