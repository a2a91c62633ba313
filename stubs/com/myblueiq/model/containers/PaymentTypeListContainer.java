package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of payment types.
 */
public class PaymentTypeListContainer extends AbstractListContainer<PaymentTypeContainer>
{
	private static final long serialVersionUID = 1L;

	public PaymentTypeListContainer()
	{
		super(PaymentTypeContainer::new);
	}
}
