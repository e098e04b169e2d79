package com.taltelor;

public class BuildConfig {
	  public static boolean DEBUG = false;
}
