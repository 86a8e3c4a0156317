/*
 * Three algorithm selector values, 0 to 2, held in public static ints that are not final.
 */
package com.sytalix.cloroxpool.shared;

public class ProcessAlgorithms {
	public static int ALG_DISABLED = 0;
	public static int ALG_WAIGHTED_AVERAGE = 1;
	public static int ALG_LINEAT_CURVE = 2;
}
