// Stands in for the J2ME protocol buffer library's com.google.common.io.protocol.ProtoBufType (not published
// as an artifact). The Market client only creates empty types, so its data keeps the wire types it is read with.
package com.google.common.io.protocol;

/**
 * The declared type of a {@link ProtoBuf}: empty here.
 */
public class ProtoBufType
{

}
