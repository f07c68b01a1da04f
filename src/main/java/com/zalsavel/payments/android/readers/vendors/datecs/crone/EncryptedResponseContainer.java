/*
 * Response whose payload is still encrypted; decrypt turns it into a DecryptedResponseContainer
 * using the given ChannelEncryption.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone;

import com.zalsavel.payments.android.readers.storage.ChannelEncryption;

import java.io.IOException;

public interface EncryptedResponseContainer extends ResponseContainer {
   DecryptedResponseContainer decrypt(ChannelEncryption encryption) throws IOException, CloneNotSupportedException;
}
