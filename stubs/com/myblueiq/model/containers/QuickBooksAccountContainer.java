package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one QuickBooks account (quickbooks_account,
 * description, quickbooks_account_id).
 */
public class QuickBooksAccountContainer extends AbstractItemContainer
{
	public QuickBooksAccountContainer()
	{
	}

	public QuickBooksAccountContainer(String quickBooksAccount)
	{
		set("quickbooks_account", quickBooksAccount);
	}

	public void setDescription(String description)
	{
		set("description", description);
	}

	public void setQuickBooksAccountID(String quickBooksAccountID)
	{
		set("quickbooks_account_id", quickBooksAccountID);
	}
}
