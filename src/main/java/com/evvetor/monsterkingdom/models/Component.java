/*
 * Crafting part tied to an item by item_id. componentsForItem scans all Component content on each
 * call and keeps those whose item_id equals the item's id.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Component extends Model
{
	public String name;
	public int item_id;

	public Component()
	{

	}

	public static List<Component> componentsForItem(Context context, Item item)
	{
		ArrayList<Component> results = new ArrayList<Component>();

		ArrayList<Component> components = Model.allContent(context, Component.class);

		for (Component component : components)
		{

			if (component.item_id == item.id)
			{
				results.add(component);
			}
		}

		return results;
	}
}
