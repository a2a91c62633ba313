/*
 * Turns the data points collected for each account data source into JSON request payloads and
 * posts them, along with several reference lists, to the server over signed HTTPS requests,
 * reporting each outcome to the owning pusher as a remote-system status. sendDataPointsToServer
 * first splits every field definition's points into chunks of at most 100,000 on the instance's
 * payload queue. It then drains that queue into a shared pool of three daemon threads, so it
 * returns before any data point send completes. The list senders instead post one payload each on
 * the calling thread. Exceptions raised while sending are logged rather than rethrown.
 */
package com.obleza.datapushers;

import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.communication.BlueClientHTTPCommunication;
import com.myblueiq.communication.BlueClientWebSocketNotConnectedOnWriteException;
import com.myblueiq.communication.IBlueMessageHandler;
import com.myblueiq.communication.messages.AbstractBlueMessage;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.communication.messages.BlueResultCode;
import com.myblueiq.installedapps.InstalledAppLogger;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.DenormalizedDataPoint;
import com.myblueiq.model.datapoints.serialization.DenormalizedDataPointEncoder;
import com.myblueiq.model.datasources.RemoteSystemStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * The DataPointCollectionSender is a base class that provides utility
 * methods to facilitate sending collected data points to a server 
 */
public class DataPointCollectionSender implements IBlueMessageHandler {
	/**
	 * Static, so all instances share at most three concurrent data point sends, and further tasks
	 * wait in the pool's queue. Daemon threads do not keep the JVM alive, so payloads still
	 * waiting or in flight when the process exits are never completed.
	 */
	private static ExecutorService dataPointSenderExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		// Atomic because the pool may create threads from different calling threads; numbering
		// starts at 0.
		final AtomicLong threadCount = new AtomicLong(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			thread.setName("DataPointSender-Thread-" + threadCount.getAndIncrement());
			return thread;
		}
	});

	/**
	 * Never null after construction, because setPusher rejects null. It supplies the
	 * configuration, the data point encoder and the status callback.
	 */
	private DataPusher pusher;
	/**
	 * Filled by buildRequestPayloads and emptied by sendDataPointsViaHttp; a LinkedBlockingQueue,
	 * which is thread-safe.
	 */
	private Queue<JsonObject> queuedPayloads;

	/**
	 * Instantiates a new DataPointCollectionSender with the specified
	 * pusher as the source of configuration and settings
	 *
	 * @param pusher
	 */
	public DataPointCollectionSender(DataPusher pusher) {
		setPusher(pusher);
		queuedPayloads = new LinkedBlockingQueue<>();
	}

	protected DataPusher getPusher() {
		return pusher;
	}

	protected void setPusher(DataPusher pusher) {
		if (pusher == null) {
			throw new IllegalArgumentException("pusher cannot be null");
		}

		this.pusher = pusher;
	}
	
	
	
	/**
	 * Sends the specified list of DenormalizedDataPoints and dependent objects
	 * to a server.
	 * 
	 * @param adsContainer
	 * @param pushRequest
	 */
	public void sendDataPointsToServer(AccountDataSourceInfoContainer adsContainer, PushRequest pushRequest) {
		// Order matters: payloads must be queued before the drain runs, or the drain finds nothing
		// to send. If building throws for a later field definition, payloads already built for
		// earlier fields stay queued and are sent by the next call's drain.
		buildRequestPayloads(adsContainer, pushRequest);
		sendDataPointsViaHttp(adsContainer);
	}
	
	
	/**
	 * Each list sender builds a two-key payload, the data source ID plus the list as a JSON array,
	 * and posts it synchronously under its own operation name; the result becomes a Healthy or
	 * ErrorPreventedCompletion status for that data source.
	 */
	public void sendADACodeListToServer(ADACodeListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStoreADACodeListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StoreADACodeListByAccountDatasource", accountDataSourceID);
	}
	
	public void sendProviderListToServer(ProviderListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStoreProviderListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StoreProviderListByAccountDatasource", accountDataSourceID);
	}
	
	public void sendPaymentTypeListToServer(PaymentTypeListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStorePaymentTypeListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StorePaymentTypeListByAccountDatasource", accountDataSourceID);
	}
	
	public void sendAdjustmentTypeListToServer(AdjustmentTypeListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStoreAdjustmentTypeListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StoreAdjustmentTypeListByAccountDatasource", accountDataSourceID);
	}
	
	public void sendTransactionTypeListToServer(TransactionTypeListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStoreTransactionTypeListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StoreTransactionTypeListByAccountDatasource", accountDataSourceID);
	}
	
	public void sendQuickBooksAccountListToServer(QuickBooksAccountListContainer list, long accountDataSourceID) {
		JsonObject payload = buildStoreQuickBooksAccountListRequestPayload(list, accountDataSourceID);
		sendPayloadViaHttp(payload, "StoreQuickBooksAccountListByAccountDatasource", accountDataSourceID);
	}
	
	/**
	 * Runs on the caller's thread. Any result code other than Success maps to
	 * ErrorPreventedCompletion, while an exception skips the status update entirely and is only
	 * logged.
	 */
	private void sendPayloadViaHttp(JsonObject payload, String operationName, long accountDataSourceID) {
		// These configuration reads sit outside the try, so an exception thrown by them reaches
		// the caller.
		String botName = pusher.getConfigurationManager().getConfiguration().getBotName();
		String signingKey = pusher.getConfigurationManager().getConfiguration().getServerAuthKey();
		URI uri = pusher.getConfigurationManager().getConfiguration().getServerHttpsURI();

		try {
			BlueMessageServerResultToClient response = BlueClientHTTPCommunication.sendMessage(uri.toString(), operationName, payload, botName, signingKey, InstalledAppLogger.getLogfile());

			if (response.getResultCode() == BlueResultCode.Success) {
				getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.Healthy, accountDataSourceID, null);
			}
			else {
				getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.ErrorPreventedCompletion, accountDataSourceID, null);
			}

		} catch (BlueClientWebSocketNotConnectedOnWriteException ex) {
			// A write failure on the client connection goes through write rather than writeFatal;
			// if logging itself throws, both stack traces are printed to standard error.
			try {
				InstalledAppLogger.write(ex, 1);
			} catch (Exception ex2) {
				ex.printStackTrace();
				ex2.printStackTrace();
			}
		} catch (Exception ex) {
			try {
				InstalledAppLogger.writeFatal(ex);
			} catch (Exception ex2) {
				ex.printStackTrace();
				ex2.printStackTrace();
			}
		} 
	}

	/**
	 * The connection settings are read once and captured by every task. Each payload becomes its
	 * own task, and tasks run on up to three threads at once, so chunks of one field may reach the
	 * server in any order.
	 */
	private void sendDataPointsViaHttp(AccountDataSourceInfoContainer adsContainer) {
		String botName = pusher.getConfigurationManager().getConfiguration().getBotName();
		String signingKey = pusher.getConfigurationManager().getConfiguration().getServerAuthKey();
		URI uri = pusher.getConfigurationManager().getConfiguration().getServerHttpsURI();

		// Drains everything currently queued, including payloads left by an earlier call that
		// stopped partway.
		while (queuedPayloads.peek() != null) {
			JsonObject curPayload = queuedPayloads.poll();

			// curPayload is a fresh local on each iteration, so each task sends its own payload.
			// No log file is passed to sendMessage here, unlike in sendPayloadViaHttp.
			Runnable sendPointsToBlueServerTask = () -> {
				try {
					BlueMessageServerResultToClient response 
							= BlueClientHTTPCommunication.sendMessage(uri.toString(), "StoreDenormalizedDataPointsByMetricFormulaMember", 
									curPayload, botName, signingKey, null);

					// Every chunk reports its own status, so with several chunks in flight the
					// last task to finish sets the data source's final status.
					if (response.getResultCode() == BlueResultCode.Success) {
						getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.Healthy, adsContainer.getAccountDataSourceID(), null);
					}
					else {
						getPusher().onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.ErrorPreventedCompletion, adsContainer.getAccountDataSourceID(), null);
					}

				} catch (BlueClientWebSocketNotConnectedOnWriteException ex) {
					try {
						InstalledAppLogger.write(ex, 1);
					} catch (Exception ex2) {
						ex.printStackTrace();
						ex2.printStackTrace();
					}
				} catch (Exception ex) {
					try {
						InstalledAppLogger.writeFatal(ex);
					} catch (Exception ex2) {
						ex.printStackTrace();
						ex2.printStackTrace();
					}
				} 
			};

			// The Future is not kept, so callers cannot wait for or cancel the send; the task
			// handles its own exceptions.
			dataPointSenderExecutor.submit(sendPointsToBlueServerTask);
		}
	}

	/**
	 * Queues at least one payload per field definition: an empty point list still runs the
	 * do-while once and queues an empty data_points array covering the whole push range. Points
	 * are chunked by list position, and only those overlapping the push range are encoded, so a
	 * chunk may carry fewer than 100,000 points or none.
	 */
	private void buildRequestPayloads(AccountDataSourceInfoContainer adsContainer, PushRequest pushRequest) {
		// Example: 250,000 points give index ranges 0-99,999, 100,000-199,999 and 200,000-249,999,
		// so three payloads; exactly 200,000 points give two, because the loop ends once the index
		// reaches the list size.
		int MAX_POINTS_TO_SEND_PER_PAYLOAD = 100000;
		// Reused for every field definition and cleared after each one.
		List<DenormalizedDataPoint> allDataPointsForFieldDefinition = new ArrayList<>();

		DenormalizedDataPointEncoder dataPointEncoder = getPusher().getDataPointJsonEncoder();

		for (DataFieldDefinition dataFieldDefinition : adsContainer.getFieldDefinitions()) {
			long metricFormulaMemberID = dataFieldDefinition.getMetricFormulaMemberID();

			// Throwing here stops the whole build, so later field definitions are not processed.
			if (metricFormulaMemberID == 0) {
				throw new RuntimeException("dataFieldDefinition should never have 0 for metric formula member id: ADS_ID="+dataFieldDefinition.getAccountDataSourceID());
			}

			for (DenormalizedDataPoint dataPoint : dataFieldDefinition.getDataPoints()) {
				allDataPointsForFieldDefinition.add(dataPoint);
			}

			// The index carries over between passes, while countLoop raises the upper bound to
			// 100,000 times its value, so each pass continues where the last one stopped.
			int indexOfNextPointToSend = 0;
			int countLoop = 1;

			// start time starts with push request start time and increments based on
			// each loop
			long intervalStartTS = pushRequest.getStartTime();
			// the interval end time starts with a default value in case the list to process is empty
			long intervalEndTS = 1l;

			do {
				JsonArrayBuilder dataPointsArrayBuilder = Json.createArrayBuilder();

				for (; indexOfNextPointToSend < allDataPointsForFieldDefinition.size() &&
						indexOfNextPointToSend < MAX_POINTS_TO_SEND_PER_PAYLOAD * countLoop; indexOfNextPointToSend++)
				{
					DenormalizedDataPoint currentDataPoint = allDataPointsForFieldDefinition.get(indexOfNextPointToSend);

					//we only need to add the current data point if it at least partially falls within the push request range
					if (currentDataPoint.checkIfPointAtLeastPartiallyFitsInRange(pushRequest.getStartTime(), pushRequest.getEndTime())) {
						dataPointsArrayBuilder.add(dataPointEncoder.encode(currentDataPoint));

						if (currentDataPoint.getEndTime() > intervalEndTS) {
							// track the latest timestamp per interval of data points. we'll use it
							// as the interval end TimeStamp
							intervalEndTS = currentDataPoint.getEndTime();
						}
					}

					
				}



				// Intervals are contiguous: the first starts at the push start, middle ones end at
				// the latest point end time seen (or at their own start when no later point was
				// seen), and the last ends at the push end. Example: push 1000-5000 with a first
				// chunk whose latest end is 3200 gives [1000, 3200], then [3201, 5000].
				if (intervalEndTS < intervalStartTS) {
					intervalEndTS = intervalStartTS;
				}
				if (indexOfNextPointToSend == allDataPointsForFieldDefinition.size()) {
					// if we've hit the end of the list, this is the end of interval. so the
					// interval end TS needs to be the same as the requested push end time
					intervalEndTS = pushRequest.getEndTime();
				}


				JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();

				// The payload holds the chunk's points, the field's metric formula member ID, and
				// the interval bounds.
				payloadBuilder.add("data_points", dataPointsArrayBuilder.build());
				payloadBuilder.add("metric_formula_data_source_field_id", metricFormulaMemberID);
				payloadBuilder.add("start_time", intervalStartTS);
				payloadBuilder.add("end_time", intervalEndTS);

				// set up start time for interval to be the time after the end stamp
				// of the interval that just completed building 
				intervalStartTS = intervalEndTS+1;

				JsonObject payload = payloadBuilder.build();
				queuedPayloads.add(payload);

				countLoop++;
			} while (indexOfNextPointToSend < allDataPointsForFieldDefinition.size());

			// Without this clear, the next field definition would resend this one's points as
			// well.
			allDataPointsForFieldDefinition.clear();
		}
	}
	
	/**
	 * The list builders differ only in the array's key; the array comes from the container's own
	 * toJsonArray.
	 */
	private JsonObject buildStoreADACodeListRequestPayload(ADACodeListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("ada_code_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	private JsonObject buildStoreProviderListRequestPayload(ProviderListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("provider_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	private JsonObject buildStorePaymentTypeListRequestPayload(PaymentTypeListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("payment_type_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	private JsonObject buildStoreAdjustmentTypeListRequestPayload(AdjustmentTypeListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("adjustment_type_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	private JsonObject buildStoreTransactionTypeListRequestPayload(TransactionTypeListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("transaction_type_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	private JsonObject buildStoreQuickBooksAccountListRequestPayload(QuickBooksAccountListContainer list, long accountDataSourceID) {
		JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
		payloadBuilder.add("data_source_id", accountDataSourceID);
		payloadBuilder.add("quickbooks_account_list", list.toJsonArray());
		return payloadBuilder.build();
	}
	
	/**
	 * Both handler callbacks are empty, so any message delivered through IBlueMessageHandler is
	 * ignored; sends here read the HTTP response directly.
	 */
	@Override
	public void handleMessage(AbstractBlueMessage message) {

	}

	@Override
	public void handleMessage(AbstractBlueMessage message, Object passThrough) {

	}
}
