/*
 * Runs a two-pet turn-based battle: it tracks whose turn it is, validates and executes the chosen
 * abilities, detects the end and records the result. Turns enter through performPetTurn or
 * performEnemyTurn, or their AI variants. Each logs the ability, lets the pet act, then calls
 * switchTurns, which handles stuns, ending and the sudden-death notice. Display events go into
 * eventQueue and are drained by dequeueEvent, while battleLog keeps ability uses and the
 * knock-out. validBattle replays a logged sequence from a seed to check a claimed result.
 */
package com.evvetor.pokebattleengine;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Battle implements Serializable {

	private static final long serialVersionUID = 1942774831365442796L;
	
	// after this many turns each further turn increases attack damage by 50%
	public static int suddenDeathTurns;
	
    //log using Java logging framework
    private static final Logger LOGGER = Logger.getLogger(Battle.class.getName());

    //static initializer
    static {LOGGER.setLevel(Level.INFO);}
    
    protected BattlePet pet;
	protected BattlePet enemy;
	
	public boolean evaded;
	public boolean missed;
	
	public String error;
	
	/**
	 * First-in, first-out queue of display events, filled only for pets with eventsEnabled.
	 */
	protected List<BattleEvent> eventQueue = new LinkedList<BattleEvent>();
	
	public List<BattleEvent> battleLog = new LinkedList<BattleEvent>();
	
	protected boolean ended = false;
	protected boolean won;
	
	public boolean petTurn = true; // true if pet, false if enemy
	
	//the non serilizable fields
	protected transient BattleDelegate delegate;
	
	public Battle() {}
	
	
	public BattlePet getPet() {
		return pet;
	}
	/**
	 * Ignores null, links the pet back to this battle and resets its turnCount.
	 */
	public void setPet(BattlePet petBattle) {
		
		if (petBattle != null) {
		
			this.pet = petBattle;
			this.pet.battle = this;
			this.pet.turnCount = 0;
		}
	}
	public BattlePet getEnemy() {
		return enemy;
	}
	public void setEnemy(BattlePet enemyBattle) {
		
		if (enemyBattle != null) {
			
			this.enemy = enemyBattle;
			this.enemy.battle = this;
			this.enemy.turnCount = 0;
		}
	}
	
	public void endBattle() {
		
		if (!ended) {
			
			// A double knock-out goes to whichever side petTurn names when this runs. When called
			// from switchTurns, that is after the flip. So if the pet's move knocks out both
			// sides, petTurn is false and the pet loses.
			if (pet.currentLife == 0 && enemy.currentLife == 0)
				won = petTurn;
			else 
				won = pet.currentLife > 0 && enemy.currentLife <= 0;
			
			if (won) {
				
				// Queued only if the enemy has events enabled, whereas the battleLog copy is
				// always added.
				addEvent(BattleEvent.BattleEventType.BattleEventKnockedOut, enemy);
				
				BattleEvent event = new BattleEvent();
				event.initWithBattlePet(enemy, BattleEvent.BattleEventType.BattleEventKnockedOut);
				battleLog.add(event);
				
			}
			else {
				addEvent(BattleEvent.BattleEventType.BattleEventKnockedOut, pet);
					
				BattleEvent event = new BattleEvent();
				event.initWithBattlePet(pet, BattleEvent.BattleEventType.BattleEventKnockedOut);
				battleLog.add(event);
			}

			// Set before the delegate call; since ended is never cleared, the delegate fires at
			// most once.
			ended = true;
			if (delegate != null)
				delegate.battleDidEnd();
		}
	}
	
	/**
	 * Unlike setPet and setEnemy, assigns the pets directly, without linking them back or
	 * resetting turnCount. Ends the battle at once if either side already has no life.
	 */
	public void initWith(BattlePet pet, BattlePet enemy) {
		

		this.pet = pet;
		this.enemy = enemy;
		
		if (didEnd())
			endBattle();
	}
	
	public void switchTurns() {
		
		// This flip before endBattle is what decides a double knock-out.
		if (didEnd()) {
			
			petTurn = !petTurn;
			endBattle();
			
		} else {
			
			// If the side about to move is stunned, it is made to act with a null ability and
			// petTurn stays unchanged, so the same side moves again.
			if (petTurn && enemy.stunned())
				enemy.performAbility(null, pet);
			else
				if (!petTurn && pet.stunned())
					pet.performAbility(null, enemy);
				else 
					petTurn = !petTurn;
			
			if (didEnd())			
				endBattle();
			else
				if (pet.getBattleTurnCount() == suddenDeathTurns)
					addEvent(BattleEvent.BattleEventType.BattleEventSuddenDeath, pet);
		}
	}
	
	/**
	 * Checks that the ability exists and is affordable; on false, error holds the reason.
	 */
	public boolean canPerformPetTurn(int abilityId) {
		
		BattleAbility ability = pet.abilityById(abilityId);
		
		if (ability == null) {
			error = String.format("Ability %d not found for player.", abilityId);
			return false;
		}
		
		if (ability.getManaCost() > pet.currentMana) {
			error = String.format("Not enough mana to cast ability %s for player.", ability.name);
			return false;
		}

		return true;
	}
	
	public boolean performPetTurn(int abilityId) {
		boolean performed = false;
		BattleAbility ability;
		evaded = false;
		missed = false;

		ability = pet.abilityById(abilityId);
		if (canPerformPetTurn(abilityId)) {
			if (ability.getManaCost() <= pet.currentMana) {
				
				// Logged before the pet acts, so the log keeps play order even when this ability
				// ends the battle.
				BattleEvent event = BattleEvent.logWithPetId(pet.petId, abilityId);
				battleLog.add(event);
				pet.performAbility(ability, enemy);
				switchTurns();
				performed = true;
			}
			else
				error = String.format("Not enough mana to cast ability %s for player.", ability.name);
		}
		return performed;
	}
	
	/**
	 * Returns the id of the ability performed, or 0 when the enemy's move was rejected.
	 */
	public int performAIEnemyTurn() {
		
		// Events are off during the search, so simulated moves queue nothing.
		pet.eventsEnabled = false;
		enemy.eventsEnabled = false;
		enemy.aiEnabled = true;
		
		// Saving and restoring the generator undoes the lookahead's random draws, so the real turn
		// gets the same rolls as if no search had run.
		LinearFeedbackShiftRegister.rememberState();
		
		BattleAbility ability = BattlePetAI.findBestAbility(enemy, pet, BattlePetAI.ENEMY_AI_DEPTH);
				
		LinearFeedbackShiftRegister.restoreState();
		
		pet.eventsEnabled = true;
		enemy.eventsEnabled = true;
		enemy.aiEnabled = false;
		
		boolean performed = performEnemyTurn(ability.abilityId);
		
		return performed ? ability.abilityId : 0;		
	}
	
	public boolean performPetAITurn() {
		
		boolean performed;
		
		pet.eventsEnabled = false;
		enemy.eventsEnabled = false;
		pet.aiEnabled = true;
		
		LinearFeedbackShiftRegister.rememberState();
		
		// The pet's search uses a fixed depth of 8 rather than ENEMY_AI_DEPTH.
		BattleAbility ability = BattlePetAI.findBestAbility(pet, enemy, 8);
				
		LinearFeedbackShiftRegister.restoreState();
		
		pet.eventsEnabled = true;
		enemy.eventsEnabled = true;
		pet.aiEnabled = false;
		
		performed = performPetTurn(ability.abilityId);
		
		return performed;		
	}
	
	public boolean canPerformEnemyTurn(int abilityId) {
		
		BattleAbility ability = enemy.abilityById(abilityId);
		
		if (ability == null) {
			error = String.format("Ability %d not found for player.", abilityId);
			return false;
		}
		
		if (ability.getManaCost() > enemy.currentMana) {
			error = String.format("Not enough mana to cast ability %s for player.", ability.name);
			return false;
		}

		return true;
	}
	
	public boolean performEnemyTurn(int abilityId) {

		boolean performed = false;
		
		BattleAbility ability;
		ability = enemy.abilityById(abilityId);
		if (canPerformEnemyTurn(abilityId)) {
			if (ability.getManaCost() <= enemy.currentMana) {
				
				BattleEvent event = BattleEvent.logWithPetId(enemy.petId, abilityId);
				battleLog.add(event);
				enemy.performAbility(ability, pet);
				switchTurns();
				performed = true;
			}
			else
				error = String.format("Not enough mana to cast ability %d for enemy.", abilityId);
		}
		return performed;
	}
	
	/**
	 * Either side at or below zero life ends the battle; a null pet counts as alive.
	 */
	public boolean didEnd() {
		return (pet != null && pet.currentLife <= 0) || (enemy != null && enemy.currentLife <= 0);
	}
	
	public boolean didWin() {
		return won;
	}
	
	/**
	 * Before the battle ends, won is false, so this returns true.
	 */
	public boolean didLose() {
		return !won;
	}
	
	public BattleEvent addEvent(BattleEvent.BattleEventType type, BattlePet pet) {
		return addEvent(type, pet, 0, null);
	}
	
	/**
	 * Returns null when the pet has events disabled, as during AI search.
	 */
	public BattleEvent addEvent(BattleEvent.BattleEventType type, BattlePet pet, int value, String text) {
		
		BattleEvent event = null;
		
		if (pet.eventsEnabled) {
			
			event = new BattleEvent();
			event.initWithBattlePet(pet, type);
			event.text = text;
			event.value = value;
			
			eventQueue.add(event);
		}
		
		return event;
	}
	
	/**
	 * Removes and returns the oldest event, or null when the queue is empty.
	 */
	public BattleEvent dequeueEvent() {
		
		if (eventQueue.size() <= 0)
			return null;

		BattleEvent e = eventQueue.get(0);
		eventQueue.remove(0);
		return e;
	}
	
	public void setRandomSeed(long seed) {
		LinearFeedbackShiftRegister.setSeed(seed);
	}
	
	/**
	 * Replays the given events and returns the battle if they are all valid and the outcome
	 * matches expectedWin, otherwise null.
	 * @param petTurn This should be the reverse of who got last turn.  In other words, the enemy got the last turn, this value should be true.
	 */
	public static Battle validBattle(BattlePet pet, BattlePet enemy, List<BattleEvent> eventQueue, boolean expectedWin, boolean petTurn, long randomSeed, int suddenDeathTurns) {
	
		boolean checkWin = true;
		
		// Set globally before the replay so turn scaling matches the recorded battle, and it stays
		// changed afterwards.
		Battle.suddenDeathTurns = suddenDeathTurns;
		
		Battle battle = new Battle();
		
		battle.initWith(pet, enemy);

		battle.petTurn = petTurn;
		
		battle.setRandomSeed(randomSeed);

		
		boolean okay = true;
		for (BattleEvent event : eventQueue) {
			
			// Moves the generator to the period recorded with each event, so random rolls match
			// the original turn.
			LinearFeedbackShiftRegister.skipToPeriod(event.randomPeriod);
			
			// Each event must belong to the side whose turn it is. Pet events must also be ability
			// uses, and value holds the ability id.
			if (event.petId == pet.petId && battle.petTurn) {
				
				if (event.type == BattleEvent.BattleEventType.BattleEventAbilityUsed)
					okay = okay && battle.performPetTurn(event.value);	
				else
					okay = false;
			}
			else if (event.petId == enemy.petId && !battle.petTurn)
				okay = okay && battle.performEnemyTurn(event.value);
			else {

				// An out-of-turn event stops the replay.
				okay = false;
				break;
			}
		}
		
		// Because of the short-circuit, once okay is false no later turn is performed. The win
		// check only counts when the replay was fully accepted.
		okay = okay && (checkWin ? battle.didWin() == expectedWin : true);
		
		return okay ? battle : null;
	}
	
}
