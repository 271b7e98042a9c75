/*
 * Version strings for this client and related components; only vers is final, and the other three
 * are reassignable statics.
 */
package kv;

public final class Vers
{
    public static final String vers = "0.290.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e";
    	
	public static String kvvers = "0.290R.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e";
	public static String svers = "0.283.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e";
	public static String mvers = "0.273.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e";
}
