// Stands in for the capptain SDK's com.evriza.capptain.OutgoingStream (the SDK is not available).
package com.evriza.capptain;

import java.io.IOException;

/**
 * Where stanzas are sent.
 */
public interface OutgoingStream
{

  void send(String stanza)
      throws IOException;

}
