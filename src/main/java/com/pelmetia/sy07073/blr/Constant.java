/*
 * Static base URL and default tgid that other classes read.
 */
package com.pelmetia.sy07073.blr;

public class Constant {
	public static String url = "https://game-portal.example/";
	public static String dfTgid = "5550018";//默认是5550018
}
