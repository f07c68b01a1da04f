/*
 * Something whose contents can be copied into a given file.
 */
package com.zalsavel.payments.android.core;

import java.io.File;
import java.io.IOException;

public interface CopyableFile {

    void copy(File file) throws IOException;
}
