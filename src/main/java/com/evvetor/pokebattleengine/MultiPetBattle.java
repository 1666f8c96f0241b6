/*
 * Runs a match between two rosters of pets as a series of one-on-one Battle objects. The last
 * Battle in battles is always the current one. After each pick, swap or turn, updateBattle closes
 * a finished battle, collects its events, and starts the next one with the surviving pet. It then
 * recomputes currentStage and passes all events to the delegate. Picking moves pets from the
 * available lists to the picked lists, and the match ends when the losing side has nothing left to
 * pick. battleTurnCount counts accepted turns and is reset when a Battle reports its end.
 */
package com.evvetor.pokebattleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiPetBattle implements BattleDelegate, Serializable {
    private static final long serialVersionUID = -2874867702635957800L;

    public enum MultiPetBattleStage {
        MultiPetBattleStageNotStarted,
        MultiPetBattleStagePlayerTurn,
        MultiPetBattleStageEnemyTurn,
        MultiPetBattleStageCompleted,
        MultiPetBattleStagePlayerPetPick,
        MultiPetBattleStageEnemyPetPick,
        MultiPetBattleStageDisconnected
    }
    
    public List<BattlePet> pets;
    public List<BattlePet> enemies;
    /**
     * The list only grows, and the last entry is the current battle.
     */
    public List<Battle> battles = new ArrayList<Battle>();
    /**
     * These are copies made in initWithBattlePets, so removing picked pets never changes the
     * caller's lists.
     */
    public List<BattlePet> availablePets;
    public List<BattlePet> availableEnemies;
    public List<BattlePet> pickedPets = new ArrayList<BattlePet>();
    public List<BattlePet> pickedEnemies = new ArrayList<BattlePet>();
    public int battleTurnCount = 0;

    public BattlePet currentPet;
    public BattlePet currentEnemy;    
    public MultiPetBattleStage currentStage = MultiPetBattleStage.MultiPetBattleStageNotStarted;
    
    public static final String BATTLE_ENGINE_VERSION = "1.8";
    
    public long randomSeed;
    
    /**
     * The delegate is transient, so it is lost on deserialization and must be set again before
     * events can be delivered.
     */
    public transient MultiPetBattleDelegate delegate;
    
    public void initWithBattlePets(List<BattlePet> pets, List<BattlePet> enemies) {
        // Each pet is given this match as its delegate, so the pets can reach the match.
        this.pets = new ArrayList(pets);
        for (BattlePet pet : pets) {
            pet.multiPetBattleDelegate = this;
        }
        this.enemies = new ArrayList(enemies);
        for (BattlePet enemy : this.enemies) {
            enemy.multiPetBattleDelegate = this;
        }
        
        this.availablePets = new ArrayList(pets);
        this.availableEnemies = new ArrayList(enemies);
    }
    
    public Battle currentBattle() {
        // The list must not be empty, so startWithDelegate or startNewBattle must run first.
        // Otherwise get(-1) throws.
        return battles.get(battles.size()-1);
    }

    public void nextBattle() {
        // if player won, get next enemy, otherwise the player picks a new pet
        Battle battle = this.currentBattle();
        // The winner keeps its pet. Only the loser's slot is cleared, and the loser's side then
        // has to pick again.
        if (battle.didEnd()) {
            boolean done = false;
            if (battle.didWin()) {
                currentEnemy = null;
                if (availableEnemies.size() == 0) {
                    done = true;
                }
            }
            else {
                currentPet = null;
                if (availablePets.size() == 0) {
                    done = true;
                }
            }
            
            if (!done) {
                // The new battle keeps the ended battle's turn flag, and its empty slot stays null
                // until a pick fills it.
                this.startNewBattle(battle.petTurn, currentPet, currentEnemy);
            }
        }
    }
    
    public String error() {
        return currentBattle().error;
    }
    
    public void updateCurrentStage() { 
        // Disconnected is final, and no later update leaves it.
        if (currentStage == MultiPetBattleStage.MultiPetBattleStageDisconnected) return;
        
        Battle battle = currentBattle();
        MultiPetBattleStage prevStage = currentStage;
        // Pet means the side whose turn it is, and enemy means the other side, so the pick stages
        // below switch sides with the turn flag.
        BattlePet pet = battle.petTurn ? currentPet : currentEnemy;
        BattlePet enemy = battle.petTurn ? currentEnemy : currentPet;
        if (this.didEnd()) {
            this.currentStage = MultiPetBattleStage.MultiPetBattleStageCompleted;
        }
        else if (pet == null) {
            if (battle.petTurn) {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStagePlayerPetPick;
            }
            else {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStageEnemyPetPick;
            }
        }
        else if (enemy == null) {
            if (battle.petTurn) {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStageEnemyPetPick;
            }
            else {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStagePlayerPetPick;
            }
        }
        else {
            if (battle.petTurn) {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStagePlayerTurn;
            }
            else {
                this.currentStage = MultiPetBattleStage.MultiPetBattleStageEnemyTurn;
            }
        }
        
        // The begin event is added only when the stage moves from a non-turn stage to a turn
        // stage. That happens once each time both slots become filled.
        if (prevStage != MultiPetBattleStage.MultiPetBattleStageEnemyTurn && prevStage != MultiPetBattleStage.MultiPetBattleStagePlayerTurn) {
            // just got into battle, lock in the battle
            if (currentStage == MultiPetBattleStage.MultiPetBattleStageEnemyTurn ||
                    currentStage == MultiPetBattleStage.MultiPetBattleStagePlayerTurn)
            {
                battle.addEvent(BattleEvent.BattleEventType.BattleEventBeginBattle, currentPet);
            }
        }
    }
    
    public void endBattleWithDisconnect() {
        currentStage = MultiPetBattleStage.MultiPetBattleStageDisconnected;
    }
    
    public void updateBattle() {
        List<BattleEvent> events = new LinkedList();
        if (currentBattle().didEnd()) {
            // The ended battle's events must be popped before nextBattle. Otherwise a new battle
            // would become current and they would be lost.
            currentBattle().endBattle();
            events.addAll(popBattleEvents());
            nextBattle();
        }

        updateCurrentStage();
        
        // This second pop collects events from the pick stage or the begin-battle step on the
        // current battle.
        events.addAll(popBattleEvents());
        if (delegate != null) {
            delegate.battleDidCompleteEvents(events);
        }
    }

    public void startNewBattle(boolean playerFirst, BattlePet pet, BattlePet enemy) {
        Battle battle = new Battle();
        battle.petTurn = playerFirst;
        // The Battle calls back into battleDidEnd through this delegate.
        battle.delegate = this; // so it can notify to update battle status
        battles.add(battle);
        
        // Null pets are allowed here. The first battle starts with both slots empty, and later
        // battles start with the loser's slot empty.
        battle.setPet(pet);
        battle.setEnemy(enemy);
    }
    
    public void startWithDelegate(MultiPetBattleDelegate delegate, boolean playerFirst) {
        this.delegate = delegate;
        // This starts with no pets on either side, so the first update always lands in a pick
        // stage.
        startNewBattle(playerFirst, null, null);
        
        // set first state
        updateBattle();
    }

    public void pickPlayerPet(BattlePet pet) {
        // The pet is not checked against availablePets, and remove does nothing if the pet is
        // absent.
        pickedPets.add(pet);
        availablePets.remove(pet);
        currentBattle().setPet(pet);
        currentPet = pet;
        currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetPicked, pet);
        updateBattle();
    }
    
    public void pickEnemyPet(BattlePet enemy) {
        pickedEnemies.add(enemy);
        availableEnemies.remove(enemy);
        currentBattle().setEnemy(enemy);
        currentEnemy = enemy;
        currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetPicked, enemy);
        updateBattle();
    }

    public boolean swapPlayerPet(BattlePet pet) {
        return swapPlayerPetId(pet.petId);
    }
    
    /**
     * Only a pet still in availablePets can be chosen. The current pet goes back to the available
     * list, and false means no available pet has that id.
     */
    public boolean swapPlayerPetId(int petId) {
        for (BattlePet pet : availablePets) {
            if (pet.petId == petId) {
                pickedPets.remove(currentPet);
                availablePets.add(currentPet);
                availablePets.remove(pet);
                pickedPets.add(pet);
                currentBattle().setPet(pet);
                currentPet = pet;
                // A swap adds two events, both naming the new pet.
                currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetSwap, currentPet);
                currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetPicked, pet);
                updateBattle();
                return true;
            }
        }
        return false;
    }

    public boolean swapEnemyPet(BattlePet pet) {
        return swapEnemyPetId(pet.petId);
    }
    
    public boolean swapEnemyPetId(int petId) {
        for (BattlePet pet : availableEnemies) {
            if (pet.petId == petId) {
                pickedEnemies.remove(currentEnemy);
                availableEnemies.add(currentEnemy);
                availableEnemies.remove(pet);
                pickedEnemies.add(pet);
                currentBattle().setEnemy(pet);
                currentEnemy = pet;
                currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetSwap, currentEnemy);
                currentBattle().addEvent(BattleEvent.BattleEventType.BattleEventPetPicked, pet);
                updateBattle();
                return true;
            }
        }
        return false;
    }
    
    
    public void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
        
        // This reseeds the process-wide generator, which affects every battle that draws from it.
        LinearFeedbackShiftRegister.setSeed(randomSeed);
    }
    
    public boolean didEnd() {
        // The match is over only when the current battle has ended and the side whose slot was
        // cleared has no pets left. For example, the player loses their last available pet.
        if (currentStage == null) return false;
        if (!currentBattle().didEnd()) return false;
        
        if (currentPet == null && availablePets.size() == 0) return true;
        if (currentEnemy == null && availableEnemies.size() == 0) return true;
        
        return false;
    }
    
    public List<BattleEvent> popBattleEvents() {
        // The events are copied before the queue is cleared, so the caller keeps them after the
        // battle's queue is reused.
        List<BattleEvent> queue = currentBattle().eventQueue;
        ArrayList<BattleEvent> battleQueue = new ArrayList(queue);
        queue.clear();
        return battleQueue;
    }


    public boolean performPetTurn(int abilityId) {
        // The count goes up before the turn runs, so code in the turn sees the new value. It is
        // rolled back if the turn is rejected, so only accepted turns are counted.
        battleTurnCount += 1;
        
        if (currentBattle().canPerformPetTurn(abilityId)) {
            if (currentBattle().performPetTurn(abilityId)) {
                updateBattle();
                return true;
            }
        }
        
        battleTurnCount -= 1;
    
        return false;
    }
    
    public boolean performEnemyTurn(int abilityId) {
        battleTurnCount += 1;
        
        if (currentBattle().canPerformEnemyTurn(abilityId)) {
            if (currentBattle().performEnemyTurn(abilityId)) {
                updateBattle();
                return true;
            }
        }
        
        battleTurnCount -= 1;
        
        return false;
    }
    
    public boolean performAIEnemyTurn() {
        battleTurnCount += 1;
        
        // Any positive result counts as success.
        if (currentBattle().performAIEnemyTurn() > 0) {
            updateBattle();
            return true;
        }
        
        battleTurnCount -= 1;
        
        return false;
    }
    
    public boolean performPetAITurn() {
        battleTurnCount += 1;
        
        if (currentBattle().performPetAITurn()) {
            updateBattle();
            return true;
        }
        
        battleTurnCount -= 1;
        
        return false;
    }
    
    @Override
    public void battleDidEnd() {
        // A Battle calls this when it ends, so each battle counts its turns from zero.
        battleTurnCount = 0;
    }

    public static boolean validBattle(List<BattlePet> pets, List<BattlePet> enemies, List<BattleEvent> events, List<Boolean> playerWoncheck, long randomSeed, int turnCount) {
        return true;
        
    }

    public int getBattleTurnCount() { return battleTurnCount; }
}
