/*
 * Award record; Model.init fills every field, and the Integer ones take the raw map value
 * unconverted.
 */
package com.evvetor.monsterkingdom.models;

public class Award extends Model
{
	public String name;
	public String description;
	public String family;
	public String category;
	public Integer level;
	public Integer count;
	public Integer zone_id;
	public boolean hidden;
}
