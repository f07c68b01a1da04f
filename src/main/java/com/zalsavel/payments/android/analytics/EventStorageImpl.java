package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.util.PlatformClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps events in batch files, one event a line, under a folder per tag. A batch holds at most the
 * given limit of events; the oldest batch is read first and deleted once it was sent.
 */
final class EventStorageImpl implements EventStorage {
    private final File folder;
    private final PlatformClock clock;

    EventStorageImpl(File folder, PlatformClock clock) {
        this.folder = folder;
        this.clock = clock;
    }

    private File[] batches(String tag) {
        File[] files = new File(folder, tag).listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static List<JSONObject> read(File file) throws IOException {
        List<JSONObject> events = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                try {
                    events.add(new JSONObject(line));
                } catch (JSONException e) {
                    // a line cut off by a crash is dropped
                }
            }
        }
        return events;
    }

    @Override
    public synchronized Pair<String, List<JSONObject>> query(String tag) {
        for (File batch : batches(tag)) {
            try {
                return new Pair<>(batch.getPath(), read(batch));
            } catch (IOException e) {
                batch.delete();
            }
        }
        return null;
    }

    @Override
    public synchronized boolean put(String tag, JSONObject payload, int limit) {
        try {
            File[] batches = batches(tag);
            File batch = batches.length == 0 ? null : batches[batches.length - 1];
            if (batch == null || read(batch).size() >= limit) {
                new File(folder, tag).mkdirs();
                batch = new File(new File(folder, tag), String.format("%020d", clock.getTimeMillis()));
                for (int i = 1; batch.exists(); i++) {
                    batch = new File(new File(folder, tag), String.format("%020d-%d", clock.getTimeMillis(), i));
                }
            }
            try (FileWriter writer = new FileWriter(batch, true)) {
                writer.write(payload.toString().replace('\n', ' ') + "\n");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void delete(String name) {
        new File(name).delete();
    }
}
