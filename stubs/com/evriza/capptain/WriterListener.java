// Stands in for the capptain SDK's com.evriza.capptain.WriterListener (the SDK is not available).
package com.evriza.capptain;

/**
 * Told of each text written.
 */
public interface WriterListener
{

  void write(String text);

}
