package com.myblueiq.model.containers;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Stand-in for the missing com.myblueiq library: one item of a reference list, kept as named text
 * fields that go to and from JSON as they are named.
 */
public abstract class AbstractItemContainer
{
	private final Map<String, String> fields = new LinkedHashMap<>();

	protected String get(String name)
	{
		return fields.get(name);
	}

	protected void set(String name, String value)
	{
		fields.put(name, value);
	}

	public void fromJson(JsonObject json)
	{
		for (Map.Entry<String, JsonValue> field : json.entrySet())
		{
			JsonValue value = field.getValue();
			set(field.getKey(), value.getValueType() == JsonValue.ValueType.STRING ? json.getString(field.getKey())
					: value.getValueType() == JsonValue.ValueType.NULL ? null : value.toString());
		}
	}

	public JsonObject toJson()
	{
		JsonObjectBuilder builder = Json.createObjectBuilder();
		fields.forEach((name, value) -> {
			if (value == null)
			{
				builder.addNull(name);
			}
			else
			{
				builder.add(name, value);
			}
		});
		return builder.build();
	}
}
