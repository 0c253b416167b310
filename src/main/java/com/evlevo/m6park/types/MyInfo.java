/*
 * Plain holder of profile values, all kept as public strings with no behavior, age included.
 */
package com.evlevo.m6park.types;

public class MyInfo {
	public String username;
	public String addr;
	public String age;
	public String sign;
	public String dd;
	public String favl;
	public String nv;
	public String xz;
	public String yy;
	public String zt;
	public String job;
	public String school;
	public String mm;
}
