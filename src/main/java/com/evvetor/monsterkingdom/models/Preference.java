/*
 * Named setting record carrying its default boolean value.
 */
package com.evvetor.monsterkingdom.models;

public class Preference extends Model {

	public String name;
	public boolean default_setting;
	
}
