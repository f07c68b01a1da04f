/*
 * Wraps a list of languages, each with id, pos, language and code fields.
 */
package com.ixtavex.ypos.terminal.core.models.sup;

import java.util.List;

public class LanguagesContainer {

    public List<Language> result;

    public static class Language {
        public Integer id;
        public Integer pos;
        public String language;
        public String code;
    }
}
