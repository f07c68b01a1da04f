/*
 * Resolves the current environment once, from the first line of a hidden file in external storage,
 * and caches it for all later calls. A missing file, an empty first line, a read error or an
 * unrecognised name all resolve to LIVE.
 */
package co.belvino.os.util;

import android.os.Environment;
import android.text.TextUtils;

import co.belvino.os.model.BelvinoEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BelvinoEnvConfigurationProviderImpl implements BelvinoEnvConfigurationProvider {

    private BelvinoEnv env;
    private Object lock = new Object();

    /**
     * The unlocked check returns the cached value quickly. The locked section runs only until the
     * first resolution succeeds, and every path inside it assigns env, so later calls never touch
     * the file.
     */
    @Override
    public BelvinoEnv getCurrent() {
        if (env != null) {
            return env;
        }
        String belvinoEnv = null;
        synchronized (lock) {
            // A thread that waited for the lock sees the value set by the thread before it and
            // returns without reading the file a second time.
            if (env != null) {
                return env;
            }
            File directory = Environment.getExternalStorageDirectory();
            File file = new File(directory, ".belvino_env");
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                belvinoEnv = reader.readLine();
                if (!TextUtils.isEmpty(belvinoEnv)) {
                    env = BelvinoEnv.findByEnv(belvinoEnv);
                    if (env == null) {
                        env = BelvinoEnv.LIVE;
                    }
                } else {
                    env = BelvinoEnv.LIVE;
                }
                reader.close();
            } catch (FileNotFoundException e) {
                env = BelvinoEnv.LIVE;
            } catch (IOException e) {
                env = BelvinoEnv.LIVE;
            }
        }
        return env;
    }
}
