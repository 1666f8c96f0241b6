/*
 * Request codes for activities started for a result, matched again when the result returns, as
 * ChallengeTasksActivity does with DO_BATTLE_TASK. Each value is distinct.
 */
package com.evvetor.monsterkingdom;

public class Constants {
    public static final int PICK_PETS = 0x01;
    public static final int FIGHT_TRAINER = 0x02;
    public static final int SHOW_SCENES = 0x03;
    public static final int BUY_ITEM_TO_EQUIP = 0x04;
    public static final int PICK_TEAM_REQUEST = 0x05;
    public static final int SHOW_BATTLE_SCENES = 0x06;
    public static final int SHOW_AFTER_SCENES = 0x07;
    public static final int DO_BATTLE_TASK = 0x08;
    public static final int CHANGE_TEAM = 0x09;
    public static final int PICK_ZONE_REQUEST = 0x0A;
}
