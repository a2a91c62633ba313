/*
 * Runs as a background service that connects to a server over a web socket, logs in, and answers
 * server requests to collect data points and reference lists from a local system and send them
 * back. Abstract methods supply the system-specific species, extraction engine and encoder. This
 * class holds the configuration, retriever, collector and sender and passes each server request
 * through them. Server-initiated requests arrive in handleUnmatchedMessage, and push requests run
 * one at a time; later distinct ones wait in a queue that pushData drains after each run.
 * serviceMain must run first: it sets the home directory, logger, configuration and socket, then
 * schedules heartbeat, credential and updater checks on a single thread that shares credential and
 * status state with the socket callbacks.
 */
package com.obleza.datapushers;

import com.obleza.datapushers.containers.AccountDataSourceInfoContainer;
import com.obleza.datapushers.containers.DataFieldDefinition;
import com.obleza.datapushers.containers.PassthroughParameters;
import com.obleza.datapushers.containers.PushRequest;
import com.myblueiq.communication.BlueClientWebSocket;
import com.myblueiq.communication.BlueClientWebSocketNotConnectedOnWriteException;
import com.myblueiq.communication.IBlueMessageHandler;
import com.myblueiq.communication.IBlueReconnectHandler;
import com.myblueiq.communication.IBlueUnmatchedMessageHandler;
import com.myblueiq.communication.messages.AbstractBlueMessage;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.communication.messages.BlueResultCode;
import com.myblueiq.constants.SystemDataSourceProvider;
import com.myblueiq.exceptions.BlueJDBCNeedsReconnectException;
import com.myblueiq.installedapps.ConfigurationManager;
import com.myblueiq.installedapps.IExecutionHomeDirectoryProvider;
import com.myblueiq.installedapps.InstalledAppLogger;
import com.myblueiq.installedapps.InstalledApplicationUtils;
import com.myblueiq.installedapps.LogFileUploader;
import com.myblueiq.model.containers.ADACodeListContainer;
import com.myblueiq.model.containers.AdjustmentTypeListContainer;
import com.myblueiq.model.containers.PaymentTypeListContainer;
import com.myblueiq.model.containers.ProviderListContainer;
import com.myblueiq.model.containers.QuickBooksAccountListContainer;
import com.myblueiq.model.containers.TransactionTypeListContainer;
import com.myblueiq.model.datapoints.serialization.DenormalizedDataPointEncoder;
import com.myblueiq.model.datasources.RemoteSystemStatus;
import com.myblueiq.utils.HttpUtil;
import com.myblueiq.utils.PortableUtils;
import com.myblueiq.utils.ValueExtractionUtilities;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

/**
 * Acts as its own message, unmatched-message and reconnect handler, so every reply and
 * server-initiated message from the socket lands in the methods below; it also hands itself to the
 * configuration manager as the provider of the execution home directory.
 */
public abstract class DataPusher extends AbstractService implements IBlueMessageHandler, IBlueUnmatchedMessageHandler, IBlueReconnectHandler, IExecutionHomeDirectoryProvider
{
    /**
     * Name of the companion updater service that the scheduled tasks restart and start, and that
     * serviceSelfDestruct stops and deletes.
     */
    public static final String UPDATER_SERVICENAME = "pusherupdater";
    /**
     * Default log file name: used to initialise the logger and as the upload target when the
     * server names no file.
     */
    public static final String LOG_FILE_SHORT_NAME = "pusher_log.txt";
    public static final long HEARTBEAT_DELAY = 300000;	// Start sending heartbeats to the server after 5 minutes.
    public static final long CHECK_FOR_UPDATER_RESTART_DELAY = 300000;	// Every 5 minutes, check to see if the updater service should be stopped and restarted
    public static final long CHECK_DIRECT_CREDENTIALS_INITIAL_DELAY = 30000;	// First check on direct credential validity at 30 seconds
    public static final long CHECK_DIRECT_CREDENTIALS_DELAY = 20000; 	// Check on direct credential validity every 20 seconds thereafter until they are good
    public static final long CHECK_UPDATER_IS_RUNNING_INITIAL_DELAY = 120000;	// 2 minutes
    public static final long CHECK_UPDATER_IS_RUNNING_DELAY = 300000;	// Check to see if the updater service is running every 5 minutes.

    /**
     * Created in serviceMain with this object as handler; every send method here dereferences it,
     * so none may run before serviceMain has finished its setup.
     */
    private BlueClientWebSocket socket;

    public ConfigurationManager getConfigurationManager()
    {
        return configurationManager;
    }

    /**
     * Its string form fills "system_data_sources_enum_name" in status and heartbeat payloads and
     * forms part of the logger's application name.
     */
    public abstract SystemDataSourceProvider getPusherSpecies();

    public abstract DataFieldDefinition makeDataFieldDefinitionInstance();

    /**
     * Fetched anew on each collection call and passed to the collector alongside each account data
     * source.
     */
    public abstract IDataFieldExtractionEngine getDataFieldExtractionEngine();

    protected abstract DenormalizedDataPointEncoder getDataPointJsonEncoder();

    public abstract SystemDataSourceProvider getSystemDataSourceProviderEnum();

    /**
     * Name of this pusher's own service, which serviceSelfDestruct deletes.
     */
    public abstract String getServiceName();

    private ConfigurationManager configurationManager;
    private NeededFieldValuesRetriever retriever;
    private DataPointCollector collector;
    private DataPointCollectionSender sender;
    /**
     * Thread-safe queue of waiting push requests; handleUnmatchedMessage adds only distinct
     * requests and pushData polls them in arrival order.
     */
    private Queue<PushRequest> pushRequests = new LinkedBlockingQueue<PushRequest>();
    /**
     * Non-null while a push request is in flight; cleared in mainExecution's finally block, in
     * pushData and on the error paths of the message handlers, which lets the next PushData run at
     * once instead of queueing.
     */
    private PushRequest currentlyExecutingPushRequest;
    /**
     * Three states: null means not yet checked, true valid, false invalid; pushes run only when
     * true, and the scheduled credential check keeps retrying until it is true.
     */
    private Boolean goodCredentials = null;
    private String executionHomeDirectory;

    /**
     * Rejects null because mainExecution and the status and heartbeat senders dereference the
     * manager without checking.
     */
    protected void setConfigurationManager(ConfigurationManager configurationManager)
    {
        if (configurationManager == null)
        {
            throw new IllegalArgumentException("configuration Manager cannot be null");
        }
        this.configurationManager = configurationManager;
    }

    public NeededFieldValuesRetriever getRetriever()
    {
        return retriever;
    }

    public void setRetriever(NeededFieldValuesRetriever retriever)
    {
        this.retriever = retriever;
    }

    protected DataPointCollector getCollector()
    {
        return collector;
    }

    protected void setCollector(DataPointCollector collector)
    {
        this.collector = collector;
    }

    protected DataPointCollectionSender getSender()
    {
        return sender;
    }

    protected void setSender(DataPointCollectionSender sender)
    {
        this.sender = sender;
    }

    /**
     * True from the moment mainExecution records a request until its finally block clears it.
     */
    public boolean isPushing()
    {
        return currentlyExecutingPushRequest != null;
    }

    public PushRequest getCurrentlyExecutingPushRequest()
    {
        return currentlyExecutingPushRequest;
    }

    public void setCurrentlyExecutingPushRequest(PushRequest currentlyExecutingPushRequest)
    {
        this.currentlyExecutingPushRequest = currentlyExecutingPushRequest;
    }

    /**
     * Collapses the tri-state into a boolean, treating not-yet-checked (null) the same as invalid.
     */
    public boolean isGoodCredentials()
    {
        return goodCredentials != null && goodCredentials;
    }

    /**
     * Returns the raw tri-state so callers can tell "not yet checked" (null) from "invalid"
     * (false).
     */
    public Boolean getIsGoodCredentials()
    {
        return goodCredentials;
    }

    public void setGoodCredentials(Boolean goodCredentials)
    {
        this.goodCredentials = goodCredentials;
    }

    /**
     * Static, so one lock is shared by every instance of every subclass in the JVM.
     */
    private static Object lockForHandlingServerStatusSync = new Object();
    /**
     * Starts as NotYetReported so the first real status, for example Healthy, counts as a change
     * and is sent.
     */
    private RemoteSystemStatus serverMostRecentStatus = RemoteSystemStatus.NotYetReported;

    /**
     * Sets the baseline without sending anything, so a later sync with the same status is
     * suppressed.
     */
    public void initializeServerMostRecentStatus(RemoteSystemStatus initialStatus)
    {
        synchronized (lockForHandlingServerStatusSync)
        {
            serverMostRecentStatus = initialStatus;
        }
    }

    /**
     * Sends only when the status differs from the last one recorded: starting from NotYetReported,
     * a first Healthy call records Healthy and sends it, while a second Healthy call returns
     * without sending. Recording and sending happen under one lock, so two threads cannot both
     * send the same change.
     */
    public void onLocalStatusUpdateSyncWithServer(RemoteSystemStatus status, Long accountDataSourceID, Runnable callback)
    {
        if (this.serverMostRecentStatus == null)
        {
            // A null record cannot be compared or turned into text for the payload, so it fails
            // fast with a bare RuntimeException.
            throw new RuntimeException();
        }

        synchronized (lockForHandlingServerStatusSync)
        {
            if (this.serverMostRecentStatus == status)
            {
                return;    // No change in status, nothing to do
            }

            // The record is updated before the send, so if sending throws, the new status is kept
            // and the same status will not be resent on the next call.
            this.serverMostRecentStatus = status;
            sendUpdatedStatusToServer(accountDataSourceID, callback);
        }
    }

    /**
     * Reports the last recorded status rather than a parameter, so the record must be set first.
     * The data source id is added only when given, version and species are looked up from the
     * execution home directory on each call, and the callback travels with the message as
     * pass-through data under the credential-validation key.
     */
    public void sendUpdatedStatusToServer(Long accountDataSourceID, Runnable callback)
    {
        InstalledAppLogger.write("Sending DataPusherStatus: " + serverMostRecentStatus.toString() + " to the server...", 2);
        JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
        payloadBuilder.add("account_id", this.accountID());
        payloadBuilder.add("system_data_sources_enum_name", getPusherSpecies().toString());
        payloadBuilder.add("data_pusher_status", serverMostRecentStatus.toString());
        payloadBuilder.add("data_pusher_version", InstalledApplicationUtils.loadCurrentVersion(getExecutionHomeDirectory()));
        payloadBuilder.add("data_pusher_species", InstalledApplicationUtils.getPusherSpecies(getExecutionHomeDirectory()));
        if (accountDataSourceID != null)
        {
            payloadBuilder.add("data_source_id", accountDataSourceID);
        }

        JsonObject payload = payloadBuilder.build();
        PassthroughParameters parms = new PassthroughParameters();
        parms.put(PassthroughParameters.Keys.VALIDATE_DIRECT_CREDENTIALS_CALLBACK, callback);
        // Unlike sendHeartBeat, a not-connected failure here is not caught and reaches the caller.
        this.socket.sendMessage("DataPusherReportStatus", payload, configurationManager.getConfiguration().getBotName(),
                configurationManager.getConfiguration().getServerAuthKey(), this, parms);
    }

    /**
     * Minimal liveness message carrying only account and species; a closed socket is logged at
     * level 1 rather than thrown, so the scheduled heartbeat keeps its schedule.
     */
    public void sendHeartBeat()
    {
        JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
        payloadBuilder.add("account_id", this.accountID());
        payloadBuilder.add("system_data_sources_enum_name", getPusherSpecies().toString());

        JsonObject payload = payloadBuilder.build();
        try
        {
            this.socket.sendMessage("Heartbeat", payload, configurationManager.getConfiguration().getBotName(),
                    configurationManager.getConfiguration().getServerAuthKey(), this);
        }
        catch (BlueClientWebSocketNotConnectedOnWriteException ex)
        {
            InstalledAppLogger.write(ex, 1);
        }
    }

    public String getExecutionHomeDirectory()
    {
        return executionHomeDirectory;
    }

    public void setExecutionHomeDirectory(String executionHomeDirectory)
    {
        this.executionHomeDirectory = executionHomeDirectory;
    }

    /**
     * Null until serviceMain creates the socket.
     */
    public BlueClientWebSocket getSocket()
    {
        return this.socket;
    }

    /**
     * Takes the account id from the second underscore-separated part of the bot name, so
     * "pusher_42_main" gives 42. A name with no underscore throws ArrayIndexOutOfBoundsException,
     * and a non-numeric second part throws NumberFormatException.
     */
    public long accountID()
    {
        String botName = configurationManager.getConfiguration().getBotName();
        String[] pieces = botName.split("_");
        return Long.parseLong(pieces[1]);
    }

    /**
     * The server payload may be null or omit either field, which leaves the count and file name
     * null so uploadLogFileLines falls back to its defaults. Any failure, including a rejected
     * path, is logged as fatal here and never reaches the message dispatcher.
     */
    private void uploadLogFileLinesOperation(JsonObject payload)
    {
        try
        {
            Integer countLines = null;
            String logFileShortName = null;
            if (payload != null)
            {
                countLines = ValueExtractionUtilities.extractIntegerValue(payload, "number_of_most_recent_lines");
                logFileShortName = ValueExtractionUtilities.extractStringValue(payload, "log_file_short_name");
            }
            InstalledAppLogger.write("Received request to upload log file lines from server. countlines = " + countLines + " filename = " + logFileShortName, Thread.currentThread().getId(), 2);
            uploadLogFileLines(countLines, logFileShortName);
            InstalledAppLogger.write("Log file lines uploaded successfully", Thread.currentThread().getId(), 2);
        }
        catch (Exception ex)
        {
            InstalledAppLogger.writeFatal(ex, getConfigurationManager().getConfiguration().getBotName(), null);
        }
    }

    /**
     * Resolves the requested name under the home directory's log folder, defaulting to
     * pusher_log.txt, and hands the file to the uploader with the configured HTTPS address, bot
     * name and auth key. A null line count is passed on as -1, and every exception is wrapped in a
     * RuntimeException.
     */
    public void uploadLogFileLines(Integer countLines, String logFileShortName)
    {
        try
        {
            String logDirectoryPath = this.getExecutionHomeDirectory() + File.separator + InstalledApplicationUtils.LOGFILE_RELATIVE_PATH;
            String filePath = logDirectoryPath + File.separator;
            if (logFileShortName != null)
            {
                filePath = filePath + logFileShortName;
            }
            else
            {
                filePath = filePath + LOG_FILE_SHORT_NAME;
            }

            File toUpload = new File(filePath);
            File logDirectory = new File(logDirectoryPath).getCanonicalFile();
            // Both sides are resolved canonically before comparing, so a requested name that
            // climbs out with ".." segments or names an absolute path is rejected. Path.startsWith
            // compares whole name elements, so a sibling directory such as "logs2" does not count
            // as inside "logs". The rejection, like any upload failure, is passed on to the caller,
            // which logs it instead of reporting success.
            if (!toUpload.getCanonicalFile().toPath().startsWith(logDirectory.toPath()))
            {
                throw new IllegalArgumentException("Requested log file is outside of the log directory: " + logFileShortName);
            }
            LogFileUploader.uploadMostRecentFileLines(toUpload,
                    configurationManager.getConfiguration().getServerHttpsURI(),
                    countLines == null ? -1 : countLines,
                    configurationManager.getConfiguration().getBotName(),
                    configurationManager.getConfiguration().getServerAuthKey());
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stops and deletes the updater service, deletes this pusher's own service, then ends the JVM
     * with status 0; nothing after this call runs, including the dispatcher's own logging.
     */
    private void serviceSelfDestruct()
    {
        InstalledApplicationUtils.stopService(UPDATER_SERVICENAME);
        InstalledApplicationUtils.deleteService(UPDATER_SERVICENAME);
        InstalledApplicationUtils.deleteService(getServiceName());
        System.exit(0);
    }

    //TODO move the content of some of these operation branches to their own method
    @Override
    public void handleUnmatchedMessage(AbstractBlueMessage message)
    {
        // Only server-to-client result messages are handled; any other unmatched message type is
        // ignored without logging.
        if (message instanceof BlueMessageServerResultToClient)
        {
            try
            {
                BlueMessageServerResultToClient msg = (BlueMessageServerResultToClient) message;
                if (msg.getOperationName() != null)
                {
                    if (msg.getOperationName().equals("PushData"))
                    {
                        // Built from the payload before the in-flight check, so equality can be
                        // tested against both the running request and the queue.
                        PushRequest pushRequest = new PushRequest();
                        pushRequest.fromJSON(msg.getPayloadJson());

                        String logLine = "Received push request from server ";
                        PushRequest pushRequestAlreadyInFlight = this.getCurrentlyExecutingPushRequest();
                        // Duplicates are judged with PushRequest.equals: a request equal to the
                        // running one or to a queued one is dropped; otherwise it waits in the
                        // queue for pushData.
                        if (pushRequestAlreadyInFlight != null)
                        {
                            if (pushRequestAlreadyInFlight.equals(pushRequest))
                            {
                                logLine += "(but pusher is already executing this request so discarding it): " + pushRequest;
                            }
                            else if (pushRequests.contains(pushRequest))
                            {
                                logLine += "(push request was a duplicate of one already waiting in the queue so discarding it): " + pushRequest;
                            }
                            else
                            {
                                logLine += "(added push request to the queue): " + pushRequest;
                                pushRequests.add(pushRequest);
                            }
                            InstalledAppLogger.write(logLine, 2);
                        }
                        else
                        {
                            // Runs on the calling thread, so this handler does not return until
                            // pushData has finished this request and drained the queue.
                            logLine += "(executing it now): " + pushRequest;
                            InstalledAppLogger.write(logLine, 2);

                            pushData(pushRequest);
                        }
                    }
                    else if (msg.getOperationName().equals("CheckDirectCredentials"))
                    {
                        // A null input, as at reconnect and in the scheduled check, has the
                        // collector check the direct credentials on its own.
                        this.collector.validateDirectCredentials(null);
                    }
                    else if (msg.getOperationName().equals("PushADACodeList"))
                    {
                        PushADACodesFromPMS();
                    }
                    else if (msg.getOperationName().equals("PushProviderList"))
                    {
                        PushProvidersFromPMS();
                    }
                    else if (msg.getOperationName().equals("PushPaymentTypeList"))
                    {
                        PushPaymentTypeList();
                    }
                    else if (msg.getOperationName().equals("PushAdjustmentTypeList"))
                    {
                        PushAdjustmentTypeList();
                    }
                    else if (msg.getOperationName().equals("PushTransactionTypeList"))
                    {
                        PushTransactionTypeList();
                    }
                    else if (msg.getOperationName().equals("PushQuickBooksAccountList"))
                    {
                        PushQuickBooksAccountsFromPMS();
                    }
                    else if (msg.getOperationName().equals("UploadLogFileLines"))
                    {
                        uploadLogFileLinesOperation(msg.getPayloadJson());
                    }
                    else if (msg.getOperationName().equals("ServiceSelfDestruct"))
                    {
                        serviceSelfDestruct();
                    }
                    else
                    {
                        // Unknown operations, and messages without an operation name below, are
                        // logged at level 3 and otherwise ignored.
                        InstalledAppLogger.write("Received an unknown unmatched message (ignoring): " + message.toJsonString(), 3);
                    }
                }
                else
                {
                    InstalledAppLogger.write("Received unmatched message with no operation name: " + message.toJsonString(), 3);
                }
            }
            catch (Exception ex)
            {
                // Any failure in a branch clears the in-flight marker whatever the operation was,
                // so the next PushData runs rather than being queued.
                setCurrentlyExecutingPushRequest(null);
                InstalledAppLogger.writeFatal(ex);
            }
        }
    }

    /**
     * Fetches the account data sources from the server, then for each one pulls the list from the
     * local system and sends it tagged with that data source id. An exception on one data source
     * stops the loop and leaves later ones unsent; handleUnmatchedMessage logs it.
     */
    private void PushADACodesFromPMS() throws ConnectException
    {
        InstalledAppLogger.write("Server has requested ADA codes.", Thread.currentThread().getId(), 2);

        //Retrieving list of all needed ADS
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            ADACodeListContainer list = collector.retrieveAvailableADACodeList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Successfully pulled ADA code list; sending to server", Thread.currentThread().getId(), 2);
            sender.sendADACodeListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Provider-list variant of the same fetch, pull and send loop over every account data source.
     */
    private void PushProvidersFromPMS() throws ConnectException
    {
        InstalledAppLogger.write("Server has requested providers.  Preparing to pull them.", Thread.currentThread().getId(), 2);

        //Retrieving list of all needed ADS
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            ProviderListContainer list = collector.retrieveProviderList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Successfully pulled provider list; sending to server", Thread.currentThread().getId(), 2);
            sender.sendProviderListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Payment-type variant of the same per-data-source pull and send loop.
     */
    private void PushPaymentTypeList() throws ConnectException
    {
        InstalledAppLogger.write("Server has requested payment types.  Preparing to pull them. ", Thread.currentThread().getId(), 2);

        //Retrieving list of all needed ADS
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            PaymentTypeListContainer list = collector.retrievePaymentTypeList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Successfully pulled payment type list; sending to server", Thread.currentThread().getId(), 2);
            sender.sendPaymentTypeListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Adjustment-type variant of the same per-data-source pull and send loop.
     */
    private void PushAdjustmentTypeList() throws ConnectException
    {
        InstalledAppLogger.write("Server has requested adjustment types.  Preparing to pull them. ", Thread.currentThread().getId(), 2);

        //Retrieving list of all needed ADS
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            AdjustmentTypeListContainer list = collector.retrieveAdjustmentTypeList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Successfully pulled adjustment type list; sending to server", Thread.currentThread().getId(), 2);
            sender.sendAdjustmentTypeListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Transaction-type variant of the same per-data-source pull and send loop.
     */
    private void PushTransactionTypeList() throws ConnectException
    {
        InstalledAppLogger.write("Server has requested transaction types.  Preparing to pull them. ", Thread.currentThread().getId(), 2);

        //Retrieving list of all needed ADS
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            TransactionTypeListContainer list = collector.retrieveTransactionTypeList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Successfully pulled transaction type list; sending to server", Thread.currentThread().getId(), 2);
            sender.sendTransactionTypeListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Account-list variant of the same loop; unlike the others, it logs nothing before fetching
     * the data sources.
     */
    private void PushQuickBooksAccountsFromPMS() throws ConnectException
    {
        Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();
        for (Long accountDataSourceID : adsContainers.keySet())
        {
            AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
            QuickBooksAccountListContainer list = collector.retrieveAvailableQuickBooksAccountList(adsContainer, getDataFieldExtractionEngine(), true);
            InstalledAppLogger.write("Sending QuickBooks account list to server", 2);
            sender.sendQuickBooksAccountListToServer(list, accountDataSourceID);
        }
    }

    /**
     * Runs each time the socket connects. It first records the public and private IP addresses for
     * the logger, then logs in, and only when the Login reply succeeds does the callback validate
     * the direct credentials.
     */
    @Override
    public void onReconnect()
    {

        InstalledAppLogger.write("Socket connection established.", Thread.currentThread().getId(), 2);

        //Let's first check ourselves (locally) that we have good credentials (input is null because we're not running the normal full login ritual at startup)
        try
        {
            determineMyIPAddresses();

            beginLogin(new Runnable()
            {
                @Override
                public void run()
                {
                    //When the login has finished, check our applications credentials against the remote system.
                    try
                    {
                        DataPusher.this.getCollector().validateDirectCredentials(null);
                    }
                    catch (ConnectException ex)
                    {
                        InstalledAppLogger.write(ex, 1);
                    }
                    catch (Exception ex)
                    {
                        InstalledAppLogger.writeFatal(ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            InstalledAppLogger.writeFatal(ex);
            // A failure here also clears the in-flight push marker, so a later PushData runs at
            // once instead of queueing.
            setCurrentlyExecutingPushRequest(null);
        }
    }

    /**
     * Reconnect failures and lost connections are only logged at level 1; no state in this class
     * changes, so the in-flight marker and credential state stay as they are.
     */
    @Override
    public void onReconnectAttemptFailed(Exception ex)
    {
        InstalledAppLogger.write("Socket reconnect attempt failed: ", ex, Thread.currentThread().getId(), 1);
    }

    @Override
    public void onReconnectAttemptFailed(String message)
    {
        InstalledAppLogger.write("Socket reconnect attempt failed: " + message, Thread.currentThread().getId(), 1);
    }

    @Override
    public void onConnectionLost(String message)
    {

        InstalledAppLogger.write("Socket connection lost: " + message, Thread.currentThread().getId(), 1);
    }

    /**
     * The two lookups are independent: if one throws, the other still runs, and the failed field
     * keeps whatever value it held before.
     */
    public void determineMyIPAddresses()
    {
        try
        {
            InstalledAppLogger.publicIP = HttpUtil.determineMyPublicIPAddress();
        }
        catch (Exception ex)
        {
            InstalledAppLogger.write("Failed to determine public IP address", ex, 1);
        }

        try
        {
            InstalledAppLogger.privateIPs = HttpUtil.determineMyPrivateIPAddress();
        }
        catch (Exception ex)
        {
            InstalledAppLogger.write("Failed to determine private IP address(es)", ex, 1);
        }
    }

    /**
     * Runs one request, clears the in-flight marker, then takes the oldest queued request and
     * calls itself again. With two requests waiting, three mainExecution calls run in order, and
     * the stack grows by one frame for each queued request.
     */
    public void pushData(PushRequest pushRequest)
    {
        mainExecution(pushRequest);

        //Important... here we are recursing to handle the remaining queue (not making this whole thing recursive)
        setCurrentlyExecutingPushRequest(null);
        if (pushRequests.size() > 0)
        {
            pushData(pushRequests.poll());
        }
    }

    private void mainExecution(PushRequest pushRequest)
    {
        // When credentials are not yet checked (null) or invalid (false), the request is logged at
        // level 0 and dropped; it is not re-queued, and nothing here retries it.
        if (this.getIsGoodCredentials() == null)
        {
            InstalledAppLogger.write("Unable to proceed direct credentials are not yet verified", Thread.currentThread().getId(), 0);
        }
        else if (this.getIsGoodCredentials() == false)
        {
            InstalledAppLogger.write("Unable to proceed direct credentials are invalid", Thread.currentThread().getId(), 0);
        }
        else
        {

            //Important... in the try-finally block, we are not recursing ... if there are remaining requests in the queue, we handle them
            try
            {
                // Marked in flight before the readiness check, so a PushData that arrives
                // meanwhile is queued or dropped as a duplicate.
                setCurrentlyExecutingPushRequest(pushRequest);
                InstalledAppLogger.write("Executing push request " + pushRequest, Thread.currentThread().getId(), 2);

                // A missing component throws IllegalArgumentException, which falls to the generic
                // catch below and is logged as fatal.
                checkReadyToRun();

                InstalledAppLogger.write("Passed all run checks...  Loading configuration.", Thread.currentThread().getId(), 2);

                //Load fresh configuration, in case it has changed
                getConfigurationManager().loadFromConfigurationFile();

                InstalledAppLogger.write("Loaded fresh configuration... Proceeding.", Thread.currentThread().getId(), 2);

                // Fetched anew on each push rather than kept from an earlier one.
                Map<Long, AccountDataSourceInfoContainer> adsContainers = retriever.doGetAccountDataSourcesForDataSource();

                //Don't trust the server here; double check that we have > 0 account data sources
                if (adsContainers.size() == 0)
                {
                    // Returning still runs the finally block, so the marker is cleared and
                    // pushData moves on to the queue.
                    String message = "Pusher received 0 account data sources from the server for pusher request " + pushRequest + ".  Nothing to do...";
                    InstalledAppLogger.write(message, Thread.currentThread().getId(), 1);
                    return;
                }

                // Asks the server which fields each container needs for this request; a container
                // left with null or no field definitions is skipped below.
                retriever.doGetFieldNamesForNeededValuesFromServer(adsContainers, pushRequest);

                //There could be any number of of ADI's that are active, mapped to this PMS.  Process these sequentially.
                for (Long accountDataSourceID : adsContainers.keySet())
                {
                    AccountDataSourceInfoContainer adsContainer = adsContainers.get(accountDataSourceID);
                    if (adsContainer.getFieldDefinitions() == null || adsContainer.getFieldDefinitions().size() == 0)
                    {
                        InstalledAppLogger.write("Server said no fields need to be retrieved at this time for account data source (" + adsContainer.getAccountDataSourceID() + ") for push request " + pushRequest + "...  Skipping", Thread.currentThread().getId(), 2);
                        continue;
                    }

                    // Collect, log the counts, then send, in that order: the counts and the sent
                    // data come from the points that collection stores in the field definitions.
                    processDataFieldDefinitions(adsContainer, pushRequest);
                    logCountOfDataPointsReceived(adsContainer, pushRequest);

                    //TODO - what to do if this call times out?... Simulate this scenario against server to check result
                    sender.sendDataPointsToServer(adsContainer, pushRequest);

                    //TODO - before we come up healthy, wait for the SendDataPoints message to come back from WebServer before setting our status to healthy
                    onLocalStatusUpdateSyncWithServer(RemoteSystemStatus.Healthy, accountDataSourceID, null);
                }
            }
            catch (BlueClientWebSocketNotConnectedOnWriteException ex)
            {
                String message = "Error sending data for push request " + pushRequest;
                InstalledAppLogger.write(message, ex, Thread.currentThread().getId(), 1);
                //Nothing else to do here; the request is dropped
            }
            catch (IllegalStateException ex)
            {
                InstalledAppLogger.writeFatal(ex, "Unable to process data points right now:");
            }
            catch (Exception ex)
            {
                InstalledAppLogger.writeFatal(ex);
            }
            finally
            {
                setCurrentlyExecutingPushRequest(null);
            }
        }
    }

    /**
     * Sends Login with include_accounts set and carries the callback as pass-through data;
     * handleMessage runs it only after a successful Login reply, so a failed login never leads to
     * credential validation.
     */
    private void beginLogin(final Runnable callback)
    {
        final String botName = this.getConfigurationManager().getConfiguration().getBotName();
        final String signingKey = this.getConfigurationManager().getConfiguration().getServerAuthKey();

        JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
        payloadBuilder.add("include_accounts", true);

        PassthroughParameters parameters = new PassthroughParameters();
        parameters.put(PassthroughParameters.Keys.CALLBACK_AFTER_LOGIN_ACTION, callback);

        InstalledAppLogger.write("Attempting to login to server as " + botName + "...", Thread.currentThread().getId(), 2);

        //The login here is important. We have to login with an account before any other operations.
        this.getSocket().sendMessage("Login", payloadBuilder.build(), botName, signingKey, this, parameters);
    }

    @Override
    public void handleMessage(AbstractBlueMessage message)
    {
        // Replies that come without pass-through data arrive here and are handled as having none.
        this.handleMessage(message, null);
    }

    @Override
    public void handleMessage(AbstractBlueMessage message, Object passThrough)
    {
        // The cast assumes every matched reply is a server result; any other type would throw
        // ClassCastException out of this handler.
        BlueMessageServerResultToClient response = (BlueMessageServerResultToClient) message;
        PassthroughParameters parms = (PassthroughParameters) passThrough;

        if (response.getResultCode() == BlueResultCode.Success)
        {
            if ("Login".equals(response.getOperationName()))
            {
                try
                {
                    InstalledAppLogger.write("Login to server successful", Thread.currentThread().getId(), 2);
                    // The organization name and a "config" object are both required; if either is
                    // missing, the throw lands in the catch below, is logged as fatal, and the
                    // callback does not run.
                    InstalledAppLogger.organizationName = InstalledApplicationUtils.extractOrganizationNameFromLoginResponsePayload(response.getPayloadJson(), configurationManager.getConfiguration().getBotName());
                    if (InstalledAppLogger.organizationName == null)
                    {
                        throw new RuntimeException("Expected an organization name");
                    }

                    if (!response.getPayloadJson().containsKey("config"))
                    {
                        throw new RuntimeException("Expected the Login response to return an object named: config");
                    }
                    JsonObject configPayload = (JsonObject) response.getPayloadJson().get("config");

                    // Copies the error-forwarding flag and the server version from the config
                    // object into the logger's shared state.
                    InstalledAppLogger.configuration.setForwardUnexpectedErrorsToSlack(InstalledApplicationUtils.extractSlackBooleanFromLoginResponsePayload(configPayload));
                    InstalledAppLogger.blueServerVersion = InstalledApplicationUtils.extractBlueServerVersionFromLoginResponsePayload(configPayload);

                    // The login callback, such as onReconnect's credential check, runs inside this
                    // handler only after the response checks above have passed.
                    Runnable callback = (Runnable) parms.get(PassthroughParameters.Keys.CALLBACK_AFTER_LOGIN_ACTION);
                    if (callback != null)
                    {
                        callback.run();
                    }
                }
                catch (Exception ex)
                {
                    setCurrentlyExecutingPushRequest(null);
                    InstalledAppLogger.writeFatal(ex);
                }

            }
            else if ("Heartbeat".equals(response.getOperationName()))
            {
                //Do nothing here
            }
            else if ("DataPusherReportStatus".equals(response.getOperationName()))
            {
                //Do nothing here
            }
        }
        else
        {
            // Any failed reply, whatever its operation, clears the in-flight marker and is logged
            // as fatal with the operation name and result code.
            setCurrentlyExecutingPushRequest(null);
            Exception ex = new RuntimeException(response.getOperationName() + " request to server failed with: " + response.getResultCode());
            InstalledAppLogger.writeFatal(ex);
        }
    }

    /**
     * Collects values for every field definition of one data source. A needs-reconnect error
     * triggers exactly one retry after clearing the partial points; a second failure propagates to
     * mainExecution's catch.
     */
    protected void processDataFieldDefinitions(AccountDataSourceInfoContainer adsContainer, PushRequest pushRequest)
    {
        try
        {
            collector.getDataPointValues(adsContainer, getDataFieldExtractionEngine(), true, pushRequest);
        }
        catch (BlueJDBCNeedsReconnectException ex)
        {
            //Clear any partially collected points and try again once
            for (DataFieldDefinition fieldDefinition : adsContainer.getFieldDefinitions())
            {
                // Emptied for every field so the retry starts from empty point lists.
                fieldDefinition.getDataPoints().clear();
            }
            collector.getDataPointValues(adsContainer, getDataFieldExtractionEngine(), true, pushRequest);
        }
    }

    /**
     * Logs each field's point count with the request's start and end times, then the sum at level
     * 3; fields with 3 and 5 points log 3, then 5, then a total of 8.
     */
    private void logCountOfDataPointsReceived(AccountDataSourceInfoContainer adsContainer, PushRequest pushRequest)
    {
        int total = 0;
        int count = 0;
        for (DataFieldDefinition fieldDef : adsContainer.getFieldDefinitions())
        {
            count = fieldDef.getDataPoints().size();
            long start = pushRequest.getStartTime();
            long end = pushRequest.getEndTime();
            InstalledAppLogger.write("Extracted " + count + " data points for field: " + fieldDef.getApiName()
                    + " (" + PortableUtils.convertUnixTimeToString(start)
                    + " to " + PortableUtils.convertUnixTimeToString(end) + ")"
                    + " for push request" + pushRequest, Thread.currentThread().getId(), 2);
            total += count;
            count = 0;
        }
        InstalledAppLogger.write("Preparing to send a total of " + total + " points to the server", Thread.currentThread().getId(), 3);
    }

    /**
     * Entry point called by the service wrapper. It sets up state in an order each step depends on
     * and returns 0 as soon as the tasks are scheduled, while the pool's non-daemon thread keeps
     * the process running.
     */
    @Override
    public int serviceMain(String[] args) throws ServiceException
    {
        try
        {
            // The first argument, when present, overrides the BLUE_HOME environment variable; if
            // neither is set, the home directory is null and the logger gets no log folder path.
            if (args != null && args.length > 0)
            {
                setExecutionHomeDirectory(args[0]);
            }
            else
            {
                this.setExecutionHomeDirectory(System.getenv("BLUE_HOME"));
            }
            InstalledAppLogger.applicationName = "Data Pusher " + this.getPusherSpecies();

            // Given this object as its home directory provider, which is why the directory is set
            // first; it is created before the logger so its configuration file path can be logged.
            ConfigurationManager configurationManager = new ConfigurationManager(this);
            InstalledAppLogger.configFilePath = configurationManager.buildConfigurationFilePath(null);
            String logFilePath = null;
            if (this.getExecutionHomeDirectory() != null)
            {
                logFilePath = this.getExecutionHomeDirectory() + File.separator + InstalledApplicationUtils.LOGFILE_RELATIVE_PATH;
            }
            InstalledAppLogger.init(LOG_FILE_SHORT_NAME, logFilePath);
            InstalledAppLogger.dataPusherVersion = InstalledApplicationUtils.loadCurrentVersion(getExecutionHomeDirectory());

            InstalledAppLogger.write("starting up version " + InstalledAppLogger.dataPusherVersion, Thread.currentThread().getId(), 0);
            // The retriever and sender receive this pusher. The collector is not set here, and
            // checkReadyToRun refuses pushes until setCollector has supplied one.
            setConfigurationManager(configurationManager);
            setRetriever(new NeededFieldValuesRetriever(this));
            setSender(new DataPointCollectionSender(this));
            InstalledAppLogger.configuration = this.getConfigurationManager().getConfiguration();
            // The socket comes last: it takes this object as handler for replies, unmatched
            // messages and reconnects, so the configuration and components those handlers use must
            // already be in place.
            socket = new BlueClientWebSocket(this.getConfigurationManager().getConfiguration().getServerWsURI(), this, this, InstalledAppLogger.getLogfile());

            InstalledAppLogger.write("System initialized successfully", Thread.currentThread().getId(), 2);
        }
        catch (Exception ex)
        {
            InstalledAppLogger.writeFatal(ex);
            // A startup failure is logged as fatal and rethrown, so no scheduled task is started.
            throw ex;
        }

        // Runs until the credentials are confirmed good, after which each run returns at once.
        // Connection failures are logged at level 1 and anything else as fatal.
        Runnable checkDirectCredentials = new Runnable()
        {
            @Override
            public void run()
            {
                Boolean haveGoodCreds = DataPusher.this.getIsGoodCredentials();
                if (haveGoodCreds != null && haveGoodCreds)
                {
                    return;
                }

                try
                {
                    DataPusher.this.getCollector().validateDirectCredentials(null);
                }
                catch (Exception ex)
                {
                    try
                    {
                        if (ex instanceof BlueClientWebSocketNotConnectedOnWriteException || ex instanceof ConnectException)
                        {
                            InstalledAppLogger.write(ex, 1);
                        }
                        else
                        {
                            InstalledAppLogger.writeFatal(ex);
                        }
                    }
                    catch (Exception ex2)
                    {
                        // If logging itself fails, both stack traces go to standard error, so the
                        // task still ends normally and keeps its schedule.
                        ex.printStackTrace();
                        ex2.printStackTrace();
                    }
                }
            }
        };

        Runnable heartBeatRunner = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DataPusher.this.sendHeartBeat();
                }
                catch (Exception ex)
                {
                    try
                    {
                        InstalledAppLogger.writeFatal(ex);
                    }
                    catch (Exception ex2)
                    {
                        ex.printStackTrace();
                        ex2.printStackTrace();
                    }
                }
            }
        };

        Runnable checkUpdaterRestart = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A file named restart_updater in the home directory triggers a stop, a
                    // 60-second wait and a start of the updater. Deleting the file afterwards
                    // keeps the next check from restarting it again; if the delete fails, the
                    // exception is logged and the restart repeats on the next check.
                    File updaterRestartTriggerFile = new File(getExecutionHomeDirectory() + File.separator + "restart_updater");
                    if (updaterRestartTriggerFile.exists())
                    {
                        InstalledAppLogger.write("Found trigger file.  Restarting updater service", Thread.currentThread().getId(), 1);
                        InstalledAppLogger.write(InstalledApplicationUtils.stopService(UPDATER_SERVICENAME), Thread.currentThread().getId(), 1);

                        try
                        {
                            // While this sleeps, the single pool thread also holds back heartbeats
                            // and credential checks.
                            Thread.sleep(60000);
                        }
                        catch (InterruptedException ex)
                        {
                            InstalledAppLogger.write(ex, 1);
                        }

                        InstalledAppLogger.write(InstalledApplicationUtils.startService(UPDATER_SERVICENAME), Thread.currentThread().getId(), 1);

                        Files.delete(updaterRestartTriggerFile.toPath());
                    }
                }
                catch (Exception ex)
                {
                    try
                    {
                        InstalledAppLogger.writeFatal(ex);
                    }
                    catch (Exception ex2)
                    {
                        ex.printStackTrace();
                        ex2.printStackTrace();
                    }
                }
            }
        };

        Runnable checkUpdaterIsRunning = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    InstalledAppLogger.write("Checking to ensure updater service (" + UPDATER_SERVICENAME + ") is running", Thread.currentThread().getId(), 2);
                    // Starts the updater when it is found stopped and logs the message returned by
                    // the start.
                    if (!InstalledApplicationUtils.isServiceRunning(UPDATER_SERVICENAME))
                    {
                        InstalledAppLogger.write("Updater service was not running, starting now...", Thread.currentThread().getId(), 1);
                        InstalledAppLogger.write(InstalledApplicationUtils.startService(UPDATER_SERVICENAME), Thread.currentThread().getId(), 1);
                    }
                }
                catch (Exception ex)
                {
                    try
                    {
                        InstalledAppLogger.writeFatal(ex);
                    }
                    catch (Exception ex2)
                    {
                        ex.printStackTrace();
                        ex2.printStackTrace();
                    }
                }
            }
        };

        // One thread runs every task, so tasks never overlap, and each delay counts from the end
        // of that task's previous run. Every task catches all exceptions because an exception
        // escaping a scheduled task cancels its later runs.
        ScheduledExecutorService dataPusherThreadPool = Executors.newScheduledThreadPool(1);
        dataPusherThreadPool.scheduleWithFixedDelay(heartBeatRunner, HEARTBEAT_DELAY, HEARTBEAT_DELAY, TimeUnit.MILLISECONDS);
        dataPusherThreadPool.scheduleWithFixedDelay(checkDirectCredentials, CHECK_DIRECT_CREDENTIALS_INITIAL_DELAY, CHECK_DIRECT_CREDENTIALS_DELAY, TimeUnit.MILLISECONDS);
        dataPusherThreadPool.scheduleWithFixedDelay(checkUpdaterRestart, CHECK_FOR_UPDATER_RESTART_DELAY, CHECK_FOR_UPDATER_RESTART_DELAY, TimeUnit.MILLISECONDS);
        // The updater watchdog is scheduled only when the configuration asks for it; it first runs
        // 5 minutes after startup and then 5 minutes after each run ends.
        if (this.configurationManager.getConfiguration().getMakeSureThatTheUpdaterServiceIsRunning())
        {
            dataPusherThreadPool.scheduleWithFixedDelay(checkUpdaterIsRunning, CHECK_UPDATER_IS_RUNNING_DELAY, CHECK_UPDATER_IS_RUNNING_DELAY, TimeUnit.MILLISECONDS);
        }

        return 0;
    }

    /**
     * Checks the configuration, retriever, collector and sender in that order and throws for the
     * first one that is null. mainExecution calls it after marking the request in flight, so its
     * finally block still clears the marker.
     */
    private void checkReadyToRun()
    {
        if (configurationManager == null)
        {
            throw new IllegalArgumentException("cannot execute with null configuration manager");
        }
        if (retriever == null)
        {
            throw new IllegalArgumentException("cannot execute with null data point retriever");
        }
        if (collector == null)
        {
            throw new IllegalArgumentException("cannot execute with null data point collector");
        }
        if (sender == null)
        {
            throw new IllegalArgumentException("cannot execute with null data point sender");
        }


    }
}
