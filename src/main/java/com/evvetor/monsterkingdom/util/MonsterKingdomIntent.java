/*
 * An Intent subclass where each constructor mirrors an Intent constructor and then sets the
 * boolean extra "mkFlag" to true, so any intent built through it carries that marker.
 */
package com.evvetor.monsterkingdom.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MonsterKingdomIntent extends Intent {
	
	public static final String MK_FLAG = "mkFlag";
	public static final String TAG = "MonsterKingdomIntent";

	public MonsterKingdomIntent() {
		super();
		addMonsterKingdomFlag();
	}

	public MonsterKingdomIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
		addMonsterKingdomFlag();
	}

	public MonsterKingdomIntent(Intent o) {
		super(o);
		addMonsterKingdomFlag();
	}

	public MonsterKingdomIntent(String action, Uri uri, Context packageContext,
			Class<?> cls) {
		super(action, uri, packageContext, cls);
		addMonsterKingdomFlag();
	}

	public MonsterKingdomIntent(String action, Uri uri) {
		super(action, uri);
		addMonsterKingdomFlag();
	}

	public MonsterKingdomIntent(String action) {
		super(action);
		addMonsterKingdomFlag();
	}
	
	/**
	 * Runs after super, so extras copied from another intent are kept, and an existing "mkFlag"
	 * value is overwritten with true.
	 */
	protected void addMonsterKingdomFlag() {
		this.putExtra(MK_FLAG, true);
	}

}
