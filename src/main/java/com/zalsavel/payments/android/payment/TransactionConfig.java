/*
 * Describes the settings for one transaction: a context string, a list of raw descriptors, the
 * payment method and an optional network client. Instances come only from Companion.invoke, or the
 * static shortcut to it, which builds a TransactionConfigImpl, and mutate gives a config with a
 * new context.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.network.NetworkClient;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TransactionConfig {
  public static final Companion Companion = new Companion(null);

  /**
   * Static shortcut to Companion.invoke.
   */
  public static final TransactionConfig invoke(@NotNull String context, @NotNull List<byte[]> descriptors, @NotNull PaymentMethod method, @Nullable NetworkClient networkClient) {
    // Delegates to Companion, so both entry points build the same implementation.
    return Companion.invoke(context, descriptors, method, networkClient);
  }

  /**
   * Returns a config carrying the given context; how the other fields carry over is up to the
   * implementation.
   */
  public abstract TransactionConfig mutate(@NotNull String context);

  public abstract String getContext();

  public abstract List<byte[]> getDescriptors();

  /**
   * May be null, because the factory accepts a null network client.
   */
  @Nullable
  public abstract NetworkClient getNetworkClient();

  public abstract PaymentMethod getMethod();

  public static final class Companion {
    public final TransactionConfig invoke(@NotNull String context, @NotNull List<byte[]> descriptors,
        @NotNull PaymentMethod method, @Nullable NetworkClient networkClient) {
      // Arguments are passed straight to TransactionConfigImpl with no checks here.
      return new TransactionConfigImpl(context, descriptors, method, networkClient);
    }

    private Companion() {}

    /**
     * The marker is ignored; this only lets the outer class create the single Companion instance.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
