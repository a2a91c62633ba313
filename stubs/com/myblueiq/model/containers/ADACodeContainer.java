package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one ADA procedure code (ada_code, description,
 * ada_code_id).
 */
public class ADACodeContainer extends AbstractItemContainer
{
	public ADACodeContainer()
	{
	}

	public ADACodeContainer(String adaCode)
	{
		set("ada_code", adaCode);
	}

	public void setDescription(String description)
	{
		set("description", description);
	}

	public String getAdaCodeID()
	{
		return get("ada_code_id");
	}

	public void setAdaCodeID(String adaCodeID)
	{
		set("ada_code_id", adaCodeID);
	}
}
