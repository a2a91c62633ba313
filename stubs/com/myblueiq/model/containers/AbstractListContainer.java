package com.myblueiq.model.containers;

import java.util.ArrayList;
import java.util.function.Supplier;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonValue;

/**
 * Stand-in for the missing com.myblueiq library: a reference list that reads and writes a JSON
 * array of its items.
 */
public abstract class AbstractListContainer<T extends AbstractItemContainer> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final transient Supplier<T> itemFactory;

	protected AbstractListContainer(Supplier<T> itemFactory)
	{
		this.itemFactory = itemFactory;
	}

	/**
	 * Appends the array's items to this list.
	 */
	public void fromJsonArray(JsonArray array)
	{
		for (JsonValue value : array)
		{
			T item = itemFactory.get();
			item.fromJson(value.asJsonObject());
			add(item);
		}
	}

	public JsonArray toJsonArray()
	{
		JsonArrayBuilder builder = Json.createArrayBuilder();
		for (T item : this)
		{
			builder.add(item.toJson());
		}
		return builder.build();
	}
}
