package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one transaction type (display_name, transaction_type_id).
 */
public class TransactionTypeContainer extends AbstractItemContainer
{
	public void setDisplayName(String displayName)
	{
		set("display_name", displayName);
	}

	public String getTransactionTypeID()
	{
		return get("transaction_type_id");
	}

	public void setTransactionTypeID(String id)
	{
		set("transaction_type_id", id);
	}
}
