package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of providers.
 */
public class ProviderListContainer extends AbstractListContainer<ProviderContainer>
{
	private static final long serialVersionUID = 1L;

	public ProviderListContainer()
	{
		super(ProviderContainer::new);
	}
}
