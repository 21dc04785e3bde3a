/*
 * Wraps one GoogleApiClient built with the Nearby Connections and Nearby Messages APIs, and
 * reports every outcome to a single NearbyHelperListener. Calls must go in order: construct,
 * setup(listener), then connect(); onConnected moves mState to ready and signals sign-in. The
 * Messages side publishes one message and then subscribes with a shared listener. Opt-in dialogs
 * for both sign-in and publishing come back through onActivityResult, which retries the pending
 * step. The Connections side advertises or discovers, handles connection requests and sends
 * reliable messages, with mState updated by the result callbacks. The host activity must forward
 * onStart, onStop and onActivityResult.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.NearbyMessagesStatusCodes;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * The class serves as its own connection-callback, connection-failure and Connections message
 * listener. The client built in setup and the calls in connectTo and acceptConnectionRequest
 * therefore report straight back into this object.
 */
class NearbyHelper implements GoogleApiClient.ConnectionCallbacks,
                               GoogleApiClient.OnConnectionFailedListener,
                               Connections.MessageListener
{
    /**
     * A marker with no members for int fields that hold one of the STATE_ constants; CLASS
     * retention keeps it in class files but not at runtime.
     */
    @Retention(RetentionPolicy.CLASS)
    public  @interface     NearbyConnectionState {}

    final static String TAG = "NearbyHelper";

    /**
     * Request codes tell onActivityResult which opt-in resolution returned, so they must differ
     * from each other and from any other request code the host activity uses.
     */
    private static final int PUBLISH_AND_SUBSCRIBE_OPT_IN = 78001;
    private static final int CONNECT_OPT_IN = 78002;

    /**
     * Every call into the listener below is guarded by a null check, so the helper runs without a
     * listener and simply drops the notifications.
     */
    public interface NearbyHelperListener
    {
        public void onSignInSuccess();
        public void onSignInFailed(String error);
        public void onSignInSuspended();

        public void onSignOut();

        public void onPublishAndSubscribeSuccess();
        public void onPublishAndSubscribeFailure(String error);

        public void onEndpointFound(String endpointId, String deviceName);
        public void onEndpointLost(String endpointId);

        /**
         * authToken is the raw request token decoded with the platform default charset.
         */
        public void onEndpointConnectRequest(String endpointId, String deviceName, String authToken);
        public void onEndpointConnectSuccess(String authToken);
        public void onEndpointConnectFailure();
        public void onEndpointDisconnect(String endpointId);

        public void onEndpointConnectRequestSuccess();
        public void onEndpointConnectRequestFailure();

        public void onStartAdvertisingSuccess();
        public void onStartAdvertisingFailure();

        public void onDiscoverySuccess();
        public void onDiscoveryFailure();

        public void onMessageReceived(String endpointId, String payload);

        public void onFoundMessage(String message);
        public void onLostMessage(String message);
    }

    private final String NEARBYHELPER_SHARED_PREFS = "NEARBYHELPER_SHARED_PREFS";

    private GoogleApiClient mGoogleApiClient = null;

    /**
     * mState becomes READY on connect and ADVERTISING or DISCOVERING after a successful start. It
     * becomes CONNECTED after a successful connection and returns to READY on endpoint disconnect
     * or a failed start. Suspension and sign-in failure set it to IDLE. Only the ADVERTISING value
     * is read back, in myConnectionRequestListener.
     */
    private static final int STATE_IDLE = 0x3FF;
    private static final int STATE_READY = 0x400;
    private static final int STATE_ADVERTISING = 0x401;
    private static final int STATE_DISCOVERING = 0x402;
    private static final int STATE_CONNECTED = 0x403;
    @NearbyConnectionState
    private int mState = STATE_IDLE;

    private Activity mActivity = null;
    private Context mAppContext = null;

    /**
     * Keeps the arguments of a pending publish so onActivityResult can retry after the user opts
     * in; both are cleared or left stale only through publishAndSubscribe's result paths.
     */
    private String      stringToPublish = null;
    private boolean     publishInEarshot = false;

    /**
     * messageToPublish is non-null while a publish is in flight and publishedMessage while one is
     * active; together they make publishAndSubscribe refuse overlapping calls.
     */
    private Message     messageToPublish = null;
    private Message     publishedMessage = null;
    /**
     * Created once in setup and passed to both subscribe and unsubscribe, so the same instance
     * identifies the subscription.
     */
    private MessageListener messageListener;

    /**
     * Gates only debugLog; logWarn and logError write regardless of this flag.
     */
    private boolean mDebugLog = false;

    private NearbyHelperListener  mListener;

    /**
     * The client is not created here, so setup must run before connect, disconnect or any Nearby
     * call.
     */
    public NearbyHelper(Activity activity)
    {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
    }

    /**
     * The client and message listener are built only on the first call, so calling setup again
     * just replaces the listener that receives notifications.
     */
    public void setup(NearbyHelperListener listener)
    {
        mListener = listener;

        if (mGoogleApiClient == null)
        {
            // Registers this object for connect, suspend and failure callbacks; nothing is
            // connected until connect() runs.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Nearby.CONNECTIONS_API)
                    .addApi(Nearby.MESSAGES_API)
                    .build();
        }

        if (messageListener == null)
        {
            // Each found or lost message is converted with NearbyMessage.fromNearbyMessage and
            // only its body is forwarded to the listener.
            messageListener = new MessageListener()
            {
                @Override
                public void onFound(final Message message)
                {
                    debugLog("subscribe:onFound: " + message);
                    debugLog("subscribe:onFound: " + new String(message.getContent()));
                    debugLog("subscribe:onFound: " + message.getNamespace() + "/" + message.getType());

                    // Any exception from the conversion or from the listener itself is caught and
                    // logged, so it never escapes the Nearby callback.
                    try
                    {
                        if (mListener != null)
                        {
                            String messageBody = NearbyMessage.fromNearbyMessage(message).getMessageBody();
                            mListener.onFoundMessage(messageBody);
                        }
                    }
                    catch (Exception e)
                    {
                        debugLog("subscribe:onFound: " + "Failed to handle message");
                    }
                }

                @Override
                public void onLost(final Message message)
                {
                    debugLog("subscribe:onLost: " + message);
                    debugLog("subscribe:onLost: " + new String(message.getContent()));
                    debugLog("subscribe:onLost: " + message.getNamespace() + "/" + message.getType());

                    // Same handling as onFound, forwarding the body through onLostMessage instead.
                    try
                    {
                        if (mListener != null)
                        {
                            String messageBody = NearbyMessage.fromNearbyMessage(message).getMessageBody();
                            mListener.onLostMessage(messageBody);
                        }
                    }
                    catch (Exception e)
                    {
                        debugLog("subscribe:onLost: " + "Failed to handle message");
                    }
                }
            };
        }
    }

    /**
     * Throws if setup was skipped. When the client is already connected, onConnected is called
     * directly, so the listener still receives onSignInSuccess and mState is reset to READY.
     */
    public void connect()
    {
        if (mGoogleApiClient == null)
        {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        if (!mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.connect();
        }
        else
        {
            onConnected(null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint)
    {
        debugLog("onConnected");

        // This also overwrites ADVERTISING, DISCOVERING or CONNECTED when connect() is called on
        // an already connected client.
        mState = STATE_READY;

        if (mListener != null)
        {
            mListener.onSignInSuccess();
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        debugLog("onConnectionSuspended: " + cause);

        // mState drops to IDLE and a reconnect is requested before the listener hears of the
        // suspension; a later onConnected brings it back to READY.
        mState = STATE_IDLE;

        mGoogleApiClient.reconnect();

        if (mListener != null)
        {
            mListener.onSignInSuspended();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult)
    {
        debugLog("onConnectionFailed");
        debugLog("   - code: " + GameHelperUtils.errorCodeToString(connectionResult.getErrorCode()));
        debugLog("   - resolvable: " + connectionResult.hasResolution());
        debugLog("   - details: " + connectionResult.toString());

        debugLog("onConnectionFailed: " + connectionResult);
        // Only APP_NOT_OPTED_IN with a resolution launches the opt-in UI under CONNECT_OPT_IN. In
        // that branch mState is unchanged and no failure is reported, because the answer arrives
        // through onActivityResult, which calls connect() again on RESULT_OK. Every other path
        // sets IDLE and reports onSignInFailed.
        if (connectionResult.getErrorCode() == NearbyMessagesStatusCodes.APP_NOT_OPTED_IN)
        {
            if (connectionResult.hasResolution())
            {
                try
                {
                    connectionResult.startResolutionForResult(mActivity, CONNECT_OPT_IN);
                }
                catch (IntentSender.SendIntentException e)
                {
                    debugLog("connect:onConnectionFailed: " + "Failed to resolve error status." + e);
                    mState = STATE_IDLE;
                    if (mListener != null)
                    {
                        mListener.onSignInFailed("SignIn() Failed to launch opt in");
                    }
                }
            }
            else
            {
                mState = STATE_IDLE;
                if (mListener != null)
                {
                    mListener.onSignInFailed("SignIn() App not opt in and there is no resolution");
                }
            }
        }
        else
        {
            mState = STATE_IDLE;
            if (mListener != null)
            {
                // The error text combines the readable error code, whether a resolution exists and
                // the full result string.
                mListener.onSignInFailed("SignIn() code: " + GameHelperUtils.errorCodeToString(connectionResult.getErrorCode())
                                        + ", resolution: " + connectionResult.hasResolution()
                                           + ", details: " + connectionResult.toString());
            }
        }
    }

    /**
     * Throws if setup was skipped. onSignOut fires only when the client was connected, so a second
     * call does nothing; mState is not changed here.
     */
    public void disconnect()
    {
        debugLog("disconnect");

        if (mGoogleApiClient == null)
        {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }

        if (mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();

            if (mListener != null)
            {
                mListener.onSignOut();
            }
        }
    }

    /**
     * Only the Wi-Fi NetworkInfo is consulted, and a connecting state counts as connected. A
     * device that reports no Wi-Fi info returns false, which makes startAdvertising and
     * startDiscovery fail early.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnectedOrConnecting();
    }

    /**
     * A new message is accepted only when nothing is in flight and nothing is published. Success
     * is reported only after both publish and subscribe succeed; any failure reaches
     * onPublishAndSubscribeFailure with a reason string.
     */
    public void publishAndSubscribe(String message, boolean inEarshot)
    {
        debugLog("publishAndSubscribe");

        if (messageToPublish == null && publishedMessage == null)
        {
            // Saved so an opt-in retry in onActivityResult can repeat the call with the same text
            // and distance choice.
            stringToPublish = message;
            publishInEarshot = inEarshot;

            messageToPublish = NearbyMessage.newNearbyMessage(message);

            // Uses earshot distance when inEarshot is true, otherwise the default distance.
            // Broadcast and scan are OR-ed together so the device both sends and listens. The TTL
            // is 5*60 = 300 seconds.
            final PublishOptions options = new PublishOptions.Builder()
                    .setStrategy(new Strategy.Builder()
                                    .setDistanceType(inEarshot ?
                                                     Strategy.DISTANCE_TYPE_EARSHOT :
                                                     Strategy.DISTANCE_TYPE_DEFAULT)
                                    .setDiscoveryMode(Strategy.DISCOVERY_MODE_BROADCAST |
                                                      Strategy.DISCOVERY_MODE_SCAN)
                                    .setTtlSeconds(5*60)
                                    .build())
                    .build();

            // The publish runs later on the UI thread of SDLActivity.mSingleton, so this method
            // returns before any result. Because messageToPublish is already set, a second call
            // made in the meantime is refused with "Another message is being published".
            SDLActivity.mSingleton.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Nearby.Messages.publish(mGoogleApiClient, messageToPublish, options).setResultCallback(new ResultCallback<Status>()
                        {
                            @Override
                            public void onResult(@NonNull Status status)
                            {
                                if (status.isSuccess())
                                {
                                    debugLog("publish:onResult: SUCCESS");

                                    // The message moves from pending to published and the saved
                                    // retry arguments are cleared, so a late opt-in result has
                                    // nothing left to republish.
                                    publishedMessage = messageToPublish;

                                    stringToPublish = null;
                                    messageToPublish = null;

                                    // Subscribing reuses the listener built in setup, so
                                    // unpublishAndUnsubscribe can later remove this exact
                                    // subscription.
                                    Nearby.Messages.subscribe(mGoogleApiClient, messageListener).setResultCallback(new ResultCallback<Status>()
                                    {
                                        @Override
                                        public void onResult(@NonNull Status status)
                                        {
                                            if (status.isSuccess())
                                            {
                                                debugLog("subscribe:onResult: SUCCESS");

                                                if (mListener != null)
                                                {
                                                    mListener.onPublishAndSubscribeSuccess();
                                                }
                                            }
                                            else
                                            {
                                                debugLog("subscribe:onResult: FAILURE " + NearbyMessagesStatusCodes.getStatusCodeString(status.getStatusCode()));

                                                // On subscribe failure the published message is
                                                // withdrawn (only while the client is connected) and
                                                // publishedMessage is cleared, so
                                                // publishAndSubscribe can be called again.
                                                if (mGoogleApiClient.isConnected())
                                                {
                                                    Nearby.Messages.unpublish(mGoogleApiClient, publishedMessage);
                                                }
                                                publishedMessage = null;

                                                if (mListener != null)
                                                {
                                                    mListener.onPublishAndSubscribeFailure("Failed to subscribe");
                                                }
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    String debugInfo = NearbyMessagesStatusCodes.getStatusCodeString(status.getStatusCode());
                                    debugLog("publish:onResult: FAILURE " + debugInfo);

                                    // For APP_NOT_OPTED_IN with a resolution, the opt-in UI starts
                                    // under PUBLISH_AND_SUBSCRIBE_OPT_IN and no failure is
                                    // reported yet. messageToPublish stays set, so further calls
                                    // are refused until onActivityResult clears it.
                                    if (status.getStatusCode() == NearbyMessagesStatusCodes.APP_NOT_OPTED_IN)
                                    {
                                        if (status.hasResolution())
                                        {
                                            try
                                            {
                                                status.startResolutionForResult(mActivity, PUBLISH_AND_SUBSCRIBE_OPT_IN);
                                            }
                                            catch (IntentSender.SendIntentException e)
                                            {
                                                debugLog("publish:onResult: " + "Failed to resolve error status." + e);
                                                // If the dialog cannot launch, the pending message
                                                // is dropped but stringToPublish is kept.
                                                messageToPublish = null;
                                                if (mListener != null)
                                                {
                                                    mListener.onPublishAndSubscribeFailure("Publish() Failed to launch opt in");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            messageToPublish = null;
                                            if (mListener != null)
                                            {
                                                mListener.onPublishAndSubscribeFailure("Publish() App not opt in and there is no resolution");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Any other publish failure reports the readable status
                                        // code string as the error.
                                        messageToPublish = null;
                                        if (mListener != null)
                                        {
                                            mListener.onPublishAndSubscribeFailure(debugInfo);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // Covers any exception from issuing the publish or attaching its callback;
                        // the pending message is dropped so a later call is not refused.
                        debugLog("publish: EXCEPTION");

                        messageToPublish = null;
                        if (mListener != null)
                        {
                            mListener.onPublishAndSubscribeFailure("Message API is not accessible");
                        }
                    }
                }
            });
        }
        else if (mListener != null)
        {
            // The reason depends on which guard blocked the call. A message still in flight gives
            // "Another message is being published"; otherwise one is already published.
            mListener.onPublishAndSubscribeFailure((messageToPublish != null) ?
                                                   "Another message is being published" :
                                                   "Message is already published");
        }
    }

    /**
     * Acts only while a message is published. It unpublishes, then unsubscribes with the same
     * listener instance, without waiting for either result.
     */
    public void unpublishAndUnsubscribe()
    {
        debugLog("unpublishAndUnsubscribe");

        if (publishedMessage != null)
        {
            Nearby.Messages.unpublish(mGoogleApiClient, publishedMessage);
            publishedMessage = null;

            Nearby.Messages.unsubscribe(mGoogleApiClient, messageListener);
        }
    }

    /**
     * Must be forwarded from the host activity. It dispatches on the two opt-in request codes and
     * ignores all others.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PUBLISH_AND_SUBSCRIBE_OPT_IN)
        {
            debugLog("onActivityResult");
            if (resultCode == Activity.RESULT_OK)
            {
                // User granted permission: retry the pending publish, if any
                if (stringToPublish != null)
                {
                    // messageToPublish must be cleared first, because publishAndSubscribe refuses
                    // to start while it is non-null. The retry then reuses the saved text and
                    // distance flag.
                    messageToPublish = null;
                    publishAndSubscribe(stringToPublish, publishInEarshot);
                }
                else
                {
                    // A successful opt-in with no saved text still ends the attempt with a failure
                    // report.
                    messageToPublish = null;
                    if (mListener != null)
                    {
                        mListener.onPublishAndSubscribeFailure("Publish() User accepted permission but there is no message to publish");
                    }
                }
            }
            else
            {
                // User denied permission
                debugLog("User rejected permissions");
                // On rejection the pending message is dropped so publishAndSubscribe can be called
                // again.
                messageToPublish = null;
                if (mListener != null)
                {
                    mListener.onPublishAndSubscribeFailure("Publish() User rejected permissions");
                }
            }
        }
        else if (requestCode == CONNECT_OPT_IN)
        {
            debugLog("onActivityResult");
            if (resultCode == Activity.RESULT_OK)
            {
                // Sign-in is retried from the start; a rejection instead reports onSignInFailed
                // and leaves mState untouched.
                connect();
            }
            else
            {
                // User denied permission
                debugLog("User rejected permissions");
                if (mListener != null)
                {
                    mListener.onSignInFailed("SignIn() User rejected permissions");
                }
            }
        }
    }

    /**
     * Needs Wi-Fi and a connected client. It advertises under the given name for the given
     * duration, and incoming requests go to myConnectionRequestListener. On failure, mState stays
     * ADVERTISING if it was already advertising, otherwise it becomes READY; the listener hears of
     * the failure in both cases.
     */
    public void startAdvertising(long duration, String name)
    {
        debugLog("startAdvertising");

        if (!isConnectedToNetwork())
        {
            debugLog("startAdvertising: not connected to WiFi network.");
            if (mListener != null)
            {
                mListener.onStartAdvertisingFailure();
            }
            return;
        }

        // The metadata lists only this app's package name as its app identifier.
        List<AppIdentifier> appIdentifierList = new ArrayList<>();
        appIdentifierList.add(new AppIdentifier(mActivity.getPackageName()));
        AppMetadata appMetadata = new AppMetadata(appIdentifierList);

        Nearby.Connections.startAdvertising(mGoogleApiClient, name,
                                            appMetadata, duration, myConnectionRequestListener)
                .setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>()
                {
                    @Override
                    public void onResult(@NonNull Connections.StartAdvertisingResult result)
                    {
                        debugLog("startAdvertising:onResult:" + result);
                        if (result.getStatus().isSuccess())
                        {
                            debugLog("startAdvertising:onResult: SUCCESS");
                            mState = STATE_ADVERTISING;
                            if (mListener != null)
                            {
                                mListener.onStartAdvertisingSuccess();
                            }
                        } else
                        {
                            debugLog("startAdvertising:onResult: FAILURE ");

                            if (result.getStatus().getStatusCode() == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
                            {
                                debugLog("STATUS_ALREADY_ADVERTISING");
                            }
                            else
                            {
                                mState = STATE_READY;
                            }

                            if (mListener != null)
                            {
                                mListener.onStartAdvertisingFailure();
                            }
                        }
                    }
                });
    }

    /**
     * mState is left as it is; it changes only at the next transition such as connect, start, or
     * disconnect.
     */
    public void stopAdvertising()
    {
        debugLog("stopAdvertising");
        Nearby.Connections.stopAdvertising(mGoogleApiClient);
    }

    /**
     * Uses the same Wi-Fi check and state rules as startAdvertising, with DISCOVERING on success.
     * Found endpoints go to myEndpointDiscoveryListener.
     */
    public void startDiscovery(long duration)
    {
        debugLog("startDiscovery");

        if (!isConnectedToNetwork())
        {
            debugLog("startDiscovery: not connected to WiFi network.");
            if (mListener != null)
            {
                mListener.onDiscoveryFailure();
            }
            return;
        }

        // The service id comes from a string resource, and stopDiscovery reads the same resource
        // so both calls target the same service.
        String serviceId = mActivity.getString(R.string.gpgs_nearby_service);
        //Discover for a specific service id
        Nearby.Connections.startDiscovery(mGoogleApiClient, serviceId, duration, myEndpointDiscoveryListener)
                .setResultCallback(new ResultCallback<Status>()
                {
                    @Override
                    public void onResult(@NonNull Status status)
                    {
                        if (status.isSuccess())
                        {
                            debugLog("startDiscovery:onResult: SUCCESS");
                            mState = STATE_DISCOVERING;
                            if (mListener != null)
                            {
                                mListener.onDiscoverySuccess();
                            }
                        } else
                        {
                            debugLog("startDiscovery:onResult: FAILURE");

                            if (status.getStatusCode() == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
                            {
                                debugLog("STATUS_ALREADY_DISCOVERING");
                            }
                            else
                            {
                                mState = STATE_READY;
                            }
                            if (mListener != null)
                            {
                                mListener.onDiscoveryFailure();
                            }
                        }
                    }
                });
    }

    public void stopDiscovery()
    {
        debugLog("stopDiscovery");
        String serviceId = mActivity.getString(R.string.gpgs_nearby_service);
        //stopping Discovery for the specific service id
        Nearby.Connections.stopDiscovery(mGoogleApiClient, serviceId);
    }

    /**
     * The auth token is sent as bytes in the request. The response bytes, decoded as a string, are
     * handed to onEndpointConnectSuccess. Passing this as the message listener routes the
     * connection's messages and disconnect to onMessageReceived and onDisconnected. mState changes
     * only on success.
     */
    public void connectTo(String endpointId, String authToken)
    {
        debugLog("connectTo:" + endpointId);

        // Send a connection request to a remote endpoint. By passing 'null' for
        // the name, the Nearby Connections API will construct a default name
        // based on device model such as 'LGE Nexus 5'.
        Nearby.Connections.sendConnectionRequest(mGoogleApiClient, null, endpointId,
            authToken.getBytes(),
            new Connections.ConnectionResponseCallback()
            {
                @Override
                public void onConnectionResponse(String endpointId, Status status, byte[] bytes)
                {
                    debugLog("onConnectionResponse:" + endpointId + ":" + status);
                    if (status.isSuccess())
                    {
                        debugLog("onConnectionResponse: SUCCESS");

                        mState = STATE_CONNECTED;

                        if (mListener != null)
                        {
                            mListener.onEndpointConnectSuccess(new String(bytes));
                        }
                    }
                    else
                    {
                        debugLog("onConnectionResponse: FAILURE");

                        if (mListener != null)
                        {
                            mListener.onEndpointConnectFailure();
                        }
                    }
                }
            },
            this);
    }

    /**
     * Replies with the auth token's bytes and registers this object for the connection's messages.
     * On success mState becomes CONNECTED; a failure leaves it unchanged.
     */
    public void acceptConnectionRequest(String endpointId, String authToken)
    {
        Nearby.Connections.acceptConnectionRequest(mGoogleApiClient, endpointId, authToken.getBytes(), this)
        .setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(Status status)
            {
                if (status.isSuccess())
                {
                    debugLog("acceptConnectionRequest: SUCCESS");

                    mState = STATE_CONNECTED;
                    if (mListener != null)
                    {
                        mListener.onEndpointConnectRequestSuccess();
                    }
                }
                else
                {
                    debugLog("acceptConnectionRequest: FAILURE");

                    if (mListener != null)
                    {
                        mListener.onEndpointConnectRequestFailure();
                    }
                }
            }
        });
    }

    /**
     * Rejects without touching mState or notifying the listener.
     */
    public void rejectConnectionRequest(String endpointId)
    {
        Nearby.Connections.rejectConnectionRequest(mGoogleApiClient, endpointId);
    }

    /**
     * The text is encoded with the platform default charset and decoded the same way in
     * onMessageReceived. The send result is not checked.
     */
    public void sendMessage(String endpointId, String message)
    {
        Nearby.Connections.sendReliableMessage(mGoogleApiClient, endpointId, message.getBytes());
    }

    //Callbacks for finding other devices
    private Connections.EndpointDiscoveryListener myEndpointDiscoveryListener = new Connections.EndpointDiscoveryListener()
    {
        // The serviceId reported by discovery is not forwarded; only the endpoint id and name
        // reach the listener.
        @Override
        public void onEndpointFound(final String endpointId, final String serviceId, final String endpointName)
        {
            debugLog("onEndpointFound:" + endpointId + ":" + endpointName);
            if (mListener != null)
            {
                mListener.onEndpointFound(endpointId, endpointName);
            }
        }

        @Override
        public void onEndpointLost(final String endpointId)
        {
            debugLog("onEndpointLost:" + endpointId);

            if (mListener != null)
            {
                mListener.onEndpointLost(endpointId);
            }
        }
    };

    private Connections.ConnectionRequestListener myConnectionRequestListener = new Connections.ConnectionRequestListener()
    {
        // The listener is always told of the request first. Then, unless mState is ADVERTISING,
        // the request is rejected at once, so the app may see a request that has already been
        // refused.
        @Override
        public void onConnectionRequest(final String endpointId, final String deviceId,
                                        final byte[] authToken)
        {
            debugLog("onConnectionRequest:" + endpointId + ":" + deviceId);

            if (mListener != null)
            {
                mListener.onEndpointConnectRequest(endpointId, deviceId, new String(authToken));
            }

            if (mState != STATE_ADVERTISING)
            {
                Nearby.Connections.rejectConnectionRequest(mGoogleApiClient, endpointId);

                debugLog("onConnectionRequest: rejected - invalid state");
            }
        }
    };

    /**
     * The payload is decoded with the platform default charset; isReliable is ignored.
     */
    @Override
    public void onMessageReceived(String endpointId, byte[] payload, boolean isReliable)
    {
        debugLog("onMessageReceived:" + endpointId + ":" + new String(payload));
        if (mListener != null)
        {
            mListener.onMessageReceived(endpointId, new String(payload));
        }
    }

    /**
     * Any endpoint disconnect returns mState to READY, regardless of which endpoint it was.
     */
    @Override
    public void onDisconnected(String endpointId)
    {
        debugLog("onDisconnected:" + endpointId);

        mState = STATE_READY;

        if (mListener != null)
        {
            mListener.onEndpointDisconnect(endpointId);
        }
    }

    /**
     * True only after setup has built the client and it is currently connected.
     */
    public boolean isSignedIn()
    {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    /**
     * Rebinds the activity that onStop cleared; it must run before calls that use mActivity, such
     * as the Wi-Fi check, the service id lookup or the opt-in dialogs.
     */
    public void onStart(Activity act)
    {
        mActivity = act;
        mAppContext = act.getApplicationContext();

        debugLog("onStart");
    }

    /**
     * Unpublishing comes before disconnect, while the client is still connected. disconnect then
     * sends onSignOut if the client was connected. The activity is cleared last until the next
     * onStart.
     */
    public void onStop()
    {
        debugLog("onStop");

        if (publishedMessage != null)
        {
            unpublishAndUnsubscribe();
        }
        if (mGoogleApiClient != null)
        {
            disconnect();
        }

        mActivity = null;
    }

    /**
     * The confirmation line is logged only when enabling, since debugLog is silent once the flag
     * is off.
     */
    public void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
        if (enabled)
        {
            debugLog("Debug log enabled.");
        }
    }

    /**
     * Writes at debug level under TAG, only while mDebugLog is true.
     */
    void debugLog(String message)
    {
        if (mDebugLog)
        {
            Log.d(TAG, "NearbyHelper: " + message);
        }
    }

    /**
     * Writes at warning level regardless of mDebugLog.
     */
    void logWarn(String warning)
    {
        Log.w(TAG, "!!! NearbyHelper WARNING: " + warning);
    }

    /**
     * Writes at error level regardless of mDebugLog.
     */
    void logError(String error)
    {
        Log.e(TAG, "*** NearbyHelper ERROR: " + error);
    }
}
