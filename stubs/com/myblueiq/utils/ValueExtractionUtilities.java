package com.myblueiq.utils;

import javax.json.JsonObject;

/**
 * Stand-in for the missing com.myblueiq library: typed reads of JSON members. An absent or JSON
 * null member reads as null; a member of another type throws ClassCastException.
 */
public class ValueExtractionUtilities
{
	public static String extractStringValue(JsonObject json, String key)
	{
		return isAbsent(json, key) ? null : json.getString(key);
	}

	public static Long extractLongValue(JsonObject json, String key)
	{
		return isAbsent(json, key) ? null : json.getJsonNumber(key).longValue();
	}

	public static Integer extractIntegerValue(JsonObject json, String key)
	{
		return isAbsent(json, key) ? null : json.getJsonNumber(key).intValue();
	}

	/**
	 * An absent id reads as 0.
	 */
	public static long extractDatabaseIDValue(JsonObject json, String key)
	{
		return extractDatabaseIDValue(json, key, false);
	}

	/**
	 * With isRequired, an absent id throws instead of reading as 0.
	 */
	public static long extractDatabaseIDValue(JsonObject json, String key, boolean isRequired)
	{
		Long id = extractLongValue(json, key);
		if (id == null && isRequired)
		{
			throw new RuntimeException("Missing required id: " + key);
		}
		return id == null ? 0 : id;
	}

	public static <E extends Enum<E>> E extractEnumType(JsonObject json, Class<E> enumType, String key)
	{
		String name = extractStringValue(json, key);
		return name == null ? null : Enum.valueOf(enumType, name);
	}

	private static boolean isAbsent(JsonObject json, String key)
	{
		return !json.containsKey(key) || json.isNull(key);
	}
}
