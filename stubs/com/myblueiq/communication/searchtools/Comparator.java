package com.myblueiq.communication.searchtools;

/**
 * Stand-in for the missing com.myblueiq library: how a search criterion compares its value.
 */
public enum Comparator
{
	Equals
}
