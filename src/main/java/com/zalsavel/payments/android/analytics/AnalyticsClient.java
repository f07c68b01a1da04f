/*
 * Describes a tagged sender that takes a list of JSON events together with a network callback, and
 * reports a maximum batch size.
 */
package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.network.NetworkClient;

import java.util.List;

import org.json.JSONObject;

public interface AnalyticsClient {
  String getTag();

  int getMaxBatchSize();

  void request(List<? extends JSONObject> data, NetworkClient.Callback callback);
}
