/*
 * Picks moves by depth-limited minimax with alpha-beta pruning over cloned pets. maximizeScore
 * tries the acting pet's affordable non-passive abilities, minimizeScore tries the opponent's, and
 * AIScore rates the leaves. Results leave through static state: bestAbility is recorded only at
 * the root level held in _findBestAbilityDepth, which must be set before calling maximizeScore.
 * Each simulated move saves and restores the generator's lfsr value, so sibling branches start
 * from the same random state.
 */
package com.evvetor.pokebattleengine;

import java.util.Collections;

public class BattlePetAI {
    public static final int ENEMY_AI_DEPTH = 8;
    /**
     * Terminal scores for simulated knock-outs; they are exact negatives, so flipping a score's
     * sign swaps sides.
     */
    public static final int LOSE = -10000;
    public static final int QUICK_FIGHT_AI_DEPTH = 6;
    public static final int SEARCH_DEPTH = 10;
    public static final int WIN = 10000;
    public static int _counter = 0;
    public static int _hit = 0;
    protected static int _findBestAbilityDepth;
    public static BattleAbility bestAbility;

    /**
     * If no move scores above LOSE, bestAbility keeps the value left by the previous search.
     */
    public static BattleAbility findBestAbility(BattlePet battlePet, BattlePet target, int depth) {
        _findBestAbilityDepth = depth;
        maximizeScore(battlePet, target, LOSE, WIN, depth, false);
        return bestAbility;
    }

    public static boolean willWinAgainst(BattlePet battlePet, BattlePet target) {
        boolean result = false;

        // Sorting simulates moves and advances the generator, so its state is saved first and
        // restored after.
        LinearFeedbackShiftRegister.rememberState();
        sortAbilities(battlePet, target);
        sortAbilities(target, battlePet);
        LinearFeedbackShiftRegister.restoreState();


        _findBestAbilityDepth = SEARCH_DEPTH;
        // -10001 lies below LOSE, so even a losing move becomes bestAbility.
        int score = maximizeScore(battlePet, target, -10001, WIN, SEARCH_DEPTH, true);

        BattlePet pet = BattlePet.newInstance(battlePet);
        BattlePet enemy = BattlePet.newInstance(target);
        BattlePet currentPet = pet;
        BattlePet currentTarget = enemy;

        int validationTries = 0;
        // Plays the predicted line on copies. Each side acts with the bestAbility from the latest
        // search, or passes when stunned, and then the other side is searched. The loop stops on
        // WIN or LOSE or after 100 rounds, and only a final WIN returns true.
        while (score != WIN && score != LOSE && validationTries < 100) {
            currentPet.performAbility(currentPet.stunned() ? null : bestAbility, currentTarget);

            score = maximizeScore(currentTarget, currentPet, -10001, WIN, SEARCH_DEPTH, true);
            BattlePet tempPet = currentPet;
            // Scores computed for the enemy's turn are flipped back to the pet's side
            if (currentTarget == enemy) {
                score *= -1;
                validationTries++;
            }
            currentPet = currentTarget;
            currentTarget = tempPet;
        }

        if (score == WIN) {
            result = true;
        }

        return result;
    }

    /**
     * Rates each ability by playing it on fresh copies and searching the reply to
     * QUICK_FIGHT_AI_DEPTH, then sorts by BattleAbility's own ordering. Because the list is shared
     * with copies, the real pet's order changes, and that sets the order maximizeScore tries moves
     * in.
     */
    public static void sortAbilities(BattlePet battlePet, BattlePet target) {
        for (BattleAbility ability : battlePet.abilities) {
            BattlePet pet = BattlePet.newInstance(battlePet);
            BattlePet enemy = BattlePet.newInstance(target);
            pet.performAbility(ability, enemy);
            ability.score = minimizeScore(pet, enemy, LOSE, WIN, QUICK_FIGHT_AI_DEPTH, false);
        }
        Collections.sort(battlePet.abilities);
    }

    /**
     * With simulation on, any knock-out is final; this pet is checked first, so a double knock-out
     * is LOSE. Otherwise the life difference counts ×5 plus mana when only the target is down (40
     * vs 0 with 10 mana gives 210), ×5 when only this pet is down, and ×3 otherwise (50 vs 30
     * gives 60).
     */
    public static int AIScore(BattlePet battlePet, BattlePet target, int level, boolean simulation) {
        int value;
        if (battlePet.currentLife <= 0 && simulation) {
            value = LOSE;
        }
        else if (target.currentLife <= 0 && simulation) {
            value = WIN;
        }
        else if (battlePet.currentLife > 0 && target.currentLife <= 0) {
            value = ((battlePet.currentLife - target.currentLife) * 5) + battlePet.currentMana;
        }
        else if (battlePet.currentLife <= 0 && target.currentLife > 0) {
            value = (battlePet.currentLife - target.currentLife) * 5;
        }
        else {
            value = (battlePet.currentLife - target.currentLife) * 3;
        }

        return value;
    }

    /**
     * The opponent's move; keeps the lowest child score in beta. A stunned opponent passes once
     * and the loop stops, since every choice would be the same pass. With no affordable ability,
     * the incoming beta is returned.
     */
    public static int minimizeScore(BattlePet battlePet, BattlePet target, int alpha, int beta, int level, boolean simulation) {
        _counter++;
        if (battlePet.currentLife <= 0 || target.currentLife <= 0 || level == 0) {
            return AIScore(battlePet, target, level, simulation);
        }

        for (BattleAbility ability : target.abilities) {
            if (!ability.passive && ability.getManaCost() <= target.currentMana) {
                BattlePet pet = BattlePet.newInstance(battlePet);
                BattlePet enemy = BattlePet.newInstance(target);

                LinearFeedbackShiftRegister lfsr = LinearFeedbackShiftRegister.getInstance();
                long period = lfsr.lfsr;

                boolean stunned = false;
                if (enemy.stunned()) {
                    stunned = true;
                    enemy.performAbility(null, pet);
                }
                else {
                    enemy.performAbility(ability, pet);
                }

                int score = maximizeScore(pet, enemy, alpha, beta, level - 1, simulation);
                // Restores the generator so the next sibling sees the same random draws.
                lfsr.lfsr = period;


                if (score < beta) {
                    beta = score;
                }

                if (beta <= alpha || stunned) {
                    break;
                }
            }
        }

        return beta;
    }

    /**
     * This pet's move; keeps the best child score in alpha. The ability is recorded only at the
     * root and only when strictly better, so among equal scores the first one tried is kept.
     */
    public static int maximizeScore(BattlePet battlePet, BattlePet target, int alpha, int beta, int level, boolean simulation) {
        _counter++;
        if (battlePet.currentLife <= 0 || target.currentLife <= 0 || level == 0) {
            return AIScore(battlePet, target, level, simulation);
        }

        for (BattleAbility ability : battlePet.abilities) {
            if (!ability.passive && ability.getManaCost() <= battlePet.currentMana) {
                BattlePet pet = BattlePet.newInstance(battlePet);
                BattlePet enemy = BattlePet.newInstance(target);

                LinearFeedbackShiftRegister lfsr = LinearFeedbackShiftRegister.getInstance();
                long period = lfsr.lfsr;
                boolean stunned = false;
                if (pet.stunned()) {
                    stunned = true;
                    pet.performAbility(null, enemy);
                }
                else {
                    pet.performAbility(ability, enemy);
                }

                int score = minimizeScore(pet, enemy, alpha, beta, level - 1, simulation);
                lfsr.lfsr = period;

                if (score > alpha) {

                    if (level == _findBestAbilityDepth) {
                        bestAbility = ability;
                    }
                    alpha = score;
                }

                // Cuts off once the window closes; a stunned pet has a single outcome, so one
                // branch is enough.
                if (beta <= alpha || stunned) {
                    break;
                }
            }
        }
        return alpha;
    }
}
