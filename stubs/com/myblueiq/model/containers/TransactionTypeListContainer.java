package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of transaction types.
 */
public class TransactionTypeListContainer extends AbstractListContainer<TransactionTypeContainer>
{
	private static final long serialVersionUID = 1L;

	public TransactionTypeListContainer()
	{
		super(TransactionTypeContainer::new);
	}
}
