package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of QuickBooks accounts.
 */
public class QuickBooksAccountListContainer extends AbstractListContainer<QuickBooksAccountContainer>
{
	private static final long serialVersionUID = 1L;

	public QuickBooksAccountListContainer()
	{
		super(QuickBooksAccountContainer::new);
	}
}
