/*
 * Chooses, for each reader model, the set of command names that a configuration payload must
 * contain, and wraps that set in a RequiredCommandsValidator that judges payloads. The first model
 * group gains one extra required command when its software version code is high enough.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.SetsKt;

public interface ConfigurationValidator {

  Companion Companion = ConfigurationValidator.Companion.INSTANCE;

  boolean isValid(ConfigPayload payload);

  public static final class Companion {

    public static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    public final ConfigurationValidator create(CardReaderInfo readerInfo) {
      ReaderModel model = readerInfo.getModel();
      Set requiredCommands;

      switch (model) {
         case DatecsV1:
         case DatecsV2:
         case DatecsTouchV1:
            // A mutable hash set is built here because one more entry may be added below. The
            // other branches use sets that are not changed afterwards.
            requiredCommands = SetsKt.hashSetOf(new String[]{"CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION"});
            // Version codes of 16779265 and above also require CAPTURE_GRATUITY, while 16779264
            // gets only the five base commands.
            if(readerInfo.getSoftware().getSoftwareVersionCode() >= 16779265) {
               requiredCommands.add("CAPTURE_GRATUITY");
            }
            break;
         case Miura:
            requiredCommands = SetsKt.setOf(new String[]{"START_EMV_TRANSACTION", "INSERT_OR_SWIPE_CARD"});
            break;
         case MiuraContactless:
            requiredCommands = SetsKt.setOf(new String[]{"START_EMV_TRANSACTION", "START_CONTACTLESS_TRANSACTION", "INSERT_OR_SWIPE_CARD"});
            break;
         default:
            // Any model not listed throws instead of returning a validator, so a new enum value
            // needs its own branch here.
            throw new NoWhenBranchMatchedException();
      }

      return new RequiredCommandsValidator(requiredCommands);
    }
  }
}
