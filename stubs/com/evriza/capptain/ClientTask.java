// Stands in for the capptain SDK's com.evriza.capptain.ClientTask (the SDK is not available).
package com.evriza.capptain;

/**
 * A task of the XMPP client, run on the UI thread.
 */
abstract class ClientTask
    implements Runnable
{

}
