package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one adjustment type (display_name, adjustment_type_id).
 */
public class AdjustmentTypeContainer extends AbstractItemContainer
{
	public void setDisplayName(String displayName)
	{
		set("display_name", displayName);
	}

	public String getAdjustmentTypeID()
	{
		return get("adjustment_type_id");
	}

	public void setAdjustmentTypeID(String id)
	{
		set("adjustment_type_id", id);
	}
}
