package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of ADA procedure codes.
 */
public class ADACodeListContainer extends AbstractListContainer<ADACodeContainer>
{
	private static final long serialVersionUID = 1L;

	public ADACodeListContainer()
	{
		super(ADACodeContainer::new);
	}
}
