/*
 * Stores analytics events per tag: put takes a payload with a limit and returns a flag, query
 * returns a name paired with a list of stored payloads, and delete takes a name. The factory keeps
 * events under "/events" in the app's files directory and uses the platform clock.
 */
package com.zalsavel.payments.android.analytics;

import android.content.Context;

import com.zalsavel.android.commons.util.Platform;

import java.io.File;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public interface EventStorage {
  Pair<String, List<JSONObject>> query(String tag);

  boolean put(String tag, JSONObject payload, int limit);

  void delete(String name);


   final class Companion {
    static final Companion INSTANCE = new Companion();

    public final EventStorage create(Context context) {

      return new EventStorageImpl(new File(context.getFilesDir(), "/events"), Platform.Companion.getClock());
    }

     private Companion() {}
  }
   Companion companion =  Companion.INSTANCE;

}
