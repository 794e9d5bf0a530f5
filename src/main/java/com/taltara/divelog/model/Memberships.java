/*
 * Holds a diver's memberships and saves them to shared preferences as a count plus one key set per
 * index. Reading loads the count, then fills one Membership per index; writing stores the count,
 * then each entry.
 */
package com.taltara.divelog.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Memberships extends ArrayList<Membership> {
   
    private static final long serialVersionUID = 1L;
    private static final String KEY_POSTFIX_COUNT = "_COUNT";

	public Memberships() {	}

    public static Memberships readFromPreferences(String prefix, final SharedPreferences prefs) {
    	Memberships m = new Memberships();
    	
    	// A missing count gives 0, so the list reads back empty.
    	int cnt = prefs.getInt(prefix+KEY_POSTFIX_COUNT,  0);
    	m.clear();
    	for(int i=0; i < cnt; i++) {
    		Membership mem = new Membership();
    		mem.readFromPreferences(prefs, i);
    		m.add(mem);
    	}    	    	
    	return m;
    }
    
    public void writeToPreferences(String prefix, SharedPreferences.Editor edit) {
    	edit.putInt(prefix+KEY_POSTFIX_COUNT, this.size());
    	
    	// Stale entries past the new size stay stored but are never read.
    	for(int i=0; i < this.size(); i++) this.get(i).writeToPreferences(edit, i);
    }
    
    /**
     * Non-Membership items are skipped; null empties the list.
     */
    public void initWith(Object o) {
    	this.clear();
    	if(o instanceof ArrayList) {
    		for(Object item : (ArrayList<?>)o) {
    			if(item instanceof Membership) this.add((Membership)item);
    		}
    	} else if (o instanceof Memberships) addAll((Memberships)o);
    }
}
