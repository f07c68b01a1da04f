/*
 * Loads the supported languages from a raw JSON resource once, in the constructor run by the first
 * getInstance() call, and sorts them by position. It then answers lookups by language code, with a
 * default that follows the device locale and falls back to English.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.models.sup.LanguagesContainer;
import com.ixtavex.ypos.terminal.core.models.sup.LanguagesContainer.Language;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class LanguageManager {
  private static volatile LanguageManager instance;
  private static final Object lock = new Object();
  private LanguagesContainer languages;

  private LanguageManager() {

    // read languages from raw .json file
    InputStream raw = Application.getInstance().getResources().openRawResource(R.raw.languages);
    try {
      byte[] buffer = new byte[raw.available()];
      raw.read(buffer);

      String json = new String(buffer);
      languages = JsonUtils.getGson(false).fromJson(json, LanguagesContainer.class);
      // Ascending by pos; for example entries with pos 2, 0, 1 end up in order 0, 1, 2.
      Collections.sort(languages.result, (l1, l2) -> l1.pos - l2.pos);
    } catch (IOException e) {
      e.printStackTrace();
      AppLogger.logError(getClass().getSimpleName() + " error in read raw languages! " + e);
      languages = new LanguagesContainer();
      languages.result = new ArrayList<>();
      languages
          .result
          .add(JsonUtils.getGson(false).fromJson(
                  "{\n"
                      + "         \"id\": 1,\n"
                      + "         \"language\": \"English\",\n"
                      + "         \"position\": 0,\n"
                      + "         \"code\": \"en\"\n"
                      + "       }",
                  Language.class));
    } finally {
      try {
        raw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static LanguageManager getInstance() {
    // Double-checked locking; the volatile field makes the fully built instance visible to threads
    // that skip the lock.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new LanguageManager();
        }
      }
    }
    return instance;
  }

  public Language getDefaultLanguage() {
    Language language = findLanguageByCode(Locale.getDefault().getLanguage());
    if (language != null) {
      return language;
    }
    // An unlisted device language falls back to English, and this still returns null when no entry
    // has the code "en".
    return findLanguageByCode("en");
  }

  public Language findLanguageByCode(String languageCode) {
    if (TextUtils.isEmpty(languageCode)) {
      return null;
    }
    for(Language lang : languages.result){
      // Matching is exact and case-sensitive, and entries with an empty code are skipped, so "EN"
      // does not find "en".
      if (!TextUtils.isEmpty(lang.code) && lang.code.equals(languageCode)) {
        return lang;
      }
    }
    return null;
  }
}
