/*
 * Holds the reference keys reserved for internal values, including gratuityAmount, which toResult
 * reads, and two size caps.
 */
package com.zalsavel.payments.android.payment;

public final class TransactionReferenceKt
{
	static final String[] RESERVED_KEYS = new String[] {"gratuityAmount", "localUUID", "readerSwVersion", "apiReference"};
	static final private int MAX_REFERENCE_SIZE = 4096;
	static final private int MAX_API_REFERENCE_SIZE = 128;
}
