/*
 * A wall post with body, icon, author and recipient. getAuthorName substitutes "unknown" when no
 * name is set, and getAuthor loads the Trainer by author_id.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;

import java.util.Date;

public class WallEntry extends Model {

	public String body;
	public int icon_id;
	public int author_id;
	
	public String author_name;
	public Date created_at;
	
	public String getAuthorName() {
		if (this.author_name != null) {
			return this.author_name;
		}
		return "unknown";
	}
	
	public Trainer getAuthor(Context context) {
		return load(Trainer.class, author_id);
	}
	
	public int recipient_id;
}
