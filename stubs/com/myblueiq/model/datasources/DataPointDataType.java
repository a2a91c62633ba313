package com.myblueiq.model.datasources;

/**
 * Stand-in for the missing com.myblueiq library: the type of a metric field's values.
 */
public enum DataPointDataType
{
	Count,
	Currency,
	Decimal
}
