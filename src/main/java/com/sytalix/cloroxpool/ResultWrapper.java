/*
 * Plain holder that callers read after the native scan: match scores and the found strip
 * rectangle.
 */
package com.sytalix.cloroxpool;

public class ResultWrapper {
	public float result;
	public float consistenceTest;
	public float edgeTest;
	public float combined;
	public int rectHeight;
	public int rectWidth;
	public int rectX;
	public int rectY;
}
