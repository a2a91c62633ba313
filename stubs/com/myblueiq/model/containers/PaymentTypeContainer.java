package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: one payment type (display_name, payment_type_id).
 */
public class PaymentTypeContainer extends AbstractItemContainer
{
	public void setDisplayName(String displayName)
	{
		set("display_name", displayName);
	}

	public String getPaymentTypeID()
	{
		return get("payment_type_id");
	}

	public void setPaymentTypeID(String id)
	{
		set("payment_type_id", id);
	}
}
