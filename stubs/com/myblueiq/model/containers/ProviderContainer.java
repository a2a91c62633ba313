package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one provider (first_name, last_name,
 * middle_initial, suffix, provider_num).
 */
public class ProviderContainer extends AbstractItemContainer
{
	public void setFirstName(String firstName)
	{
		set("first_name", firstName);
	}

	public void setLastName(String lastName)
	{
		set("last_name", lastName);
	}

	public void setMiddleInitial(String middleInitial)
	{
		set("middle_initial", middleInitial);
	}

	public void setSuffix(String suffix)
	{
		set("suffix", suffix);
	}

	public String getProviderNum()
	{
		return get("provider_num");
	}

	public void setProviderNum(String providerNum)
	{
		set("provider_num", providerNum);
	}
}
