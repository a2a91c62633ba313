package com.myblueiq.model.containers;

/**
 * Stand-in for the missing com.myblueiq library: a list of adjustment types.
 */
public class AdjustmentTypeListContainer extends AbstractListContainer<AdjustmentTypeContainer>
{
	private static final long serialVersionUID = 1L;

	public AdjustmentTypeListContainer()
	{
		super(AdjustmentTypeContainer::new);
	}
}
