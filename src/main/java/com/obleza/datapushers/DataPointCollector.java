package com.obleza.datapushers;

import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;

import java.net.ConnectException;
import java.util.Collection;

/**
 * The DataPointCollector is a base class that is extended and customized for 
 * each supported type of application data sources. The sole purpose is to 
 * pull data from the respective data source using supplied composite 
 * {@link IDataFieldExtractionEngine} instances and return the collection of 
 * {@link DenormalizedDataPoint}s extracted from that data source. 
 *
 */
public abstract class DataPointCollector {
	/**
	 * Set only through setPusher, so it is never null after construction; subclasses reach
	 * configuration and settings through getPusher.
	 */
	private DataPusher pusher;

	/**
	 * Gets the collection of DenormalizedDataPoints using the supplied field extraction engine.
	 * 
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @return
	 */
	public abstract Collection<DenormalizedDataPoint> getDataPointValues(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isPartialPush, PushRequest pushRequest);
	
	
	/**
	 * Instantiates a new DataPointsCollector with the specified
	 * pusher as the source of configuration and settings
	 *
	 * @param pusher
	 */
	public DataPointCollector(DataPusher pusher) {
		// Calls the overridable setPusher from the constructor, so a subclass override runs before
		// the subclass's own fields are initialized.
		setPusher(pusher);
	}

	protected DataPusher getPusher() {
		return pusher;
	}

	/**
	 * Protected so subclasses can replace the pusher; the same null rule applies and throws
	 * IllegalArgumentException.
	 */
	protected void setPusher(DataPusher pusher) {
		if (pusher == null) {
			throw new IllegalArgumentException("pusher cannot be null");
		}

		this.pusher = pusher;
	}
	
	
	/**
	 * Declared to throw ConnectException; when runWhenDone is run is left to each implementation.
	 */
	public abstract void validateDirectCredentials(Runnable runWhenDone) throws ConnectException;
	
	
	/**
	 * Gets list of available ADA codes from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract ADACodeListContainer retrieveAvailableADACodeList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
	
	/**
	 * Gets list of available payers / providers from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract ProviderListContainer retrieveProviderList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
	
	
	/**
	 * Gets list of available payment types from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract PaymentTypeListContainer retrievePaymentTypeList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
	
	
	/**
	 * Gets list of available adjustment types from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract AdjustmentTypeListContainer retrieveAdjustmentTypeList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
	
	
	/**
	 * Gets list of available transaction types from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract TransactionTypeListContainer retrieveTransactionTypeList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
	
	
	/**
	 * Gets list of available QuickBooks accounts from the data source
	 * @param adsContainer
	 * @param fieldExtractionEngine
	 * @param isCompletePush
	 * @return
	 */
	public abstract QuickBooksAccountListContainer retrieveAvailableQuickBooksAccountList(AccountDataSourceInfoContainer adsContainer, 
			IDataFieldExtractionEngine fieldExtractionEngine, boolean isCompletePush);
}
