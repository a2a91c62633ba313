package com.obleza.datapushers;

/**
 * The IDataFieldExtractionEngine is the base interface that is implemented to 
 * provide data extraction processing functionality for 
 * {@link DataPointCollector} instances
 *
 */
public interface IDataFieldExtractionEngine {

}
