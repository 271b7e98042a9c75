/*
 * Holds a user's id strings and permission strings; toString lists only the ids.
 */
package kv;

public final class Usr {

    public final String[] uids;

	public final String[] perms;

    public Usr(String[] uids, String[] perms) {
        this.uids = uids;
        this.perms = perms;
    }

	public String toString(){
		if(uids == null) return "no usr";
		String r = "usr:"; 
		for(String s : uids){ r += " " +s;}

		return r;
	}
}
