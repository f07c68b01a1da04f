/*
 * Immutable transaction configuration holding a context string, a list of byte-array descriptors,
 * the payment method and the network client for the transaction. mutate is the only way to get a
 * different context, and it builds a new instance instead of changing this one.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.network.NetworkClient;

import java.util.List;

final class TransactionConfigImpl extends TransactionConfig {
    private final String context;
    private final List<byte[]> descriptors;
    private final PaymentMethod method;
    private final NetworkClient networkClient;

    public TransactionConfigImpl(String context,
                                 List<byte[]> descriptors,
                                 PaymentMethod method,
                                 NetworkClient networkClient) {
        this.context = context;
        this.descriptors = descriptors;
        this.method = method;
        this.networkClient = networkClient;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public List<byte[]> getDescriptors() {
        return descriptors;
    }

    @Override
    public PaymentMethod getMethod() {
        return method;
    }

    @Override
    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    /**
     * Only the context is replaced; the same descriptors list and network client objects are
     * handed to the copy, so the copy and the original share them.
     */
    @Override
    public TransactionConfig mutate(String context) {
        return new TransactionConfigImpl(context, getDescriptors(), getMethod(),
                getNetworkClient());
    }
}
